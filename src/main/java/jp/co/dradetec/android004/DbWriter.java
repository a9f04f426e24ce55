/*
 * Writes pickup results into shushu from the planned course rows in cours. It takes the vehicle
 * and driver numbers from shukko and marks the mcnt 'cours' row as changed. The constructor opens
 * one writable connection. Each public method runs its SQL in a transaction and closes that
 * connection at the end, so one instance serves a single call. Shushu and Shushu_RINJ both insert
 * a shushu row when none matches a course row for the given date, and update the matching row
 * otherwise. Support only sets the support flag on cours.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DbWriter {
	/**
	 * ac is kept only to pass to YcomLog when a write fails. The helper built in the constructor
	 * also uses it as its Context.
	 */
	private Activity ac = null;
	private SQLiteDatabase db =null;

	/**
	 * The connection opened here is closed by whichever public method runs first. A second call on
	 * the same instance would use a closed database, so callers create a new DbWriter for each
	 * write.
	 */
	protected DbWriter(Activity ac){
		this.ac = ac;
		DBHelper mDbHelper = new DBHelper(ac);
		this.db = mDbHelper.getWritableDatabase();
	}


	/**
	 * 集荷テーブルに出庫登録データ
	 * @param yasumi 休止区分による回収区分
	 */
	public boolean Shushu(long IdCour , Date date, double kg , int yasumi, int manifesto,int riyu) {
		// Returns true only when cours has at least one row for IdCour and every write went
		// through.
		boolean ret = false;// 登録判定
		StringBuilder sql = new StringBuilder();
		StringBuilder sqlcour = new StringBuilder();
		// Every date written or compared in this class goes through this pattern. The join and the
		// update lookups match stored text, so a different format would stop rows from matching.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The -1 values stay in place when shukko has no rows. In that case they are written into
		// shushu as the vehicle, driver and vehicle numbers.
		int nocarz=-1;
		int cduntn=-1;
		int cdsagy1=-1;
		int cdsagy2=-1;
		Date tork = new Date();
		Cursor c = null;

		// データベ－ス処理の開始
		try {
			// The reads, inserts, updates and the mcnt stamp below share one transaction. They are
			// committed only if setTransactionSuccessful is reached; any earlier exit rolls them
			// all back.
			db.beginTransaction();
			// ---------------------------------------
			// 出庫情報
			// 登録済み確認
			// ---------------------------------------
			c =
					db.rawQuery(
							"select * from shukko",
							null
					);
			// Column positions follow shukko's create order: 1 is nocarz, 5 cduntn, 6 cdsagy1 and
			// 7 cdsagy2. The loop overwrites the values on each row, so the last row returned
			// wins. With two registrations, only the second one's vehicle and driver are used.
			if (c.getCount() > 0) {
				//登録済み
				while(c.moveToNext()){
					nocarz = c.getInt(1);
					cduntn = c.getInt(5);
					cdsagy1 = c.getInt(6);
					cdsagy2 = c.getInt(7);
				}
			}
			c.close();

			// Joining on c.dyshuz ties each course row to the shushu row written for its last
			// pickup, if that was on the same day as date. A course row whose dyshuz is still
			// NULL, or a pickup on a later day, never matches, so it goes to the insert branch.
			// That insert then sets cours.dyshuz, so the next call on the same day reaches the
			// update branch. Dates are compared as text in yyyy-MM-dd HH:mm:ss form, so both
			// sides must use exactly that format.
			c = db.rawQuery(

					"select c.*,s.nokeiy as nokeiy1,s.nokeiya as nokeiya1,s.dyshuz as dyshuz1 "+
							"from cours c "+
							"left outer join shushu s "+
							"on (c.nokeiy=s.nokeiy and c.nokeiya=s.nokeiya and c.dyshuz=s.dyshuz and date(s.dyshuz)=date(?)) "+
							"where c.idcour=" + IdCour,
							new String[]{sdf.format(date)}
			);
			if (c.getCount() > 0) {
				while(c.moveToNext()){
					sql.setLength(0);
					sqlcour.setLength(0);
					// All three aliased shushu columns are null only when the left join found no
					// pickup row for this course row, so that case takes the insert path.
					if (c.isNull(c.getColumnIndex("nokeiy1")) && c.isNull(c.getColumnIndex("nokeiya1")) && c.isNull(c.getColumnIndex("dyshuz1"))) {
						// Values are listed by position, so their order must follow shushu's
						// column order. The c.getInt indexes are cours positions: 1 cdcour, 2
						// nocour, 3 nokeiy, 4 nokeiya, 5 cdkeis, 9 cdhinz, 11 cdyobi, 12 cdshuz,
						// 13 sybetu, 19 kbshus and 20 kbtuik. The else branch below ends at 24
						// values, one per shushu column as DBHelper creates it.
						sql.append("insert into shushu values(");
						// 契約コード
						sql.append(c.getInt(3)).append(",");
						// 契約コード連番
						sql.append(c.getInt(4)).append(",");
						// 集荷実日
						sql.append("'").append(sdf.format(date)).append("',");
						// コースコード
						sql.append(c.getInt(1)).append(",");
						// コース名
						sql.append("'',");
						// 順番
						sql.append(c.getInt(2)).append(",");
						// 経路順
						sql.append(c.getInt(5)).append(",");
						// 保有車おNo
						sql.append(nocarz).append(",");
						// ドライバー
						sql.append(cduntn).append(",");
						//車輌番号1
						sql.append(cdsagy1).append(",");
						//車輌番号2
						sql.append(cdsagy2).append(",");
						// 集荷数量
						sql.append(kg).append(",");
						// 袋種別コード cours.cdhinz
						sql.append(c.getInt(9)).append(",");
						// 曜日
						sql.append(c.getInt(11)).append(",");
						// 集積場
						sql.append(c.getInt(12)).append(",");
						// 数量
						sql.append(c.getInt(13)).append(",");
						// 休回区分
						sql.append(yasumi).append(",");
						// 回収業者
						sql.append("?,");
						// 集積区分
						sql.append(c.getInt(19)).append(",");
						// 追加区分
						sql.append(c.getInt(20)).append(",");
						// 処分日
						sql.append("null,");
						//登録日
						sql.append("'").append(sdf.format(tork)).append("',");
						//変更日
						sql.append("null,");

						// When MyApplication.getIsNewSystem() returns true, two zeros follow
						// manifesto. Otherwise manifesto is the last value.
						if(MyApplication.getIsNewSystem()) {
							sql.append(manifesto).append(",");
							sql.append(0).append(",");
							sql.append(0);
							sql.append(");");
						} else {
							sql.append(manifesto);
							sql.append(");");
						}
						// This stamps dyshuz on every cours row with this idcour, not only on the
						// current row. The later rows of the same loop still take whichever branch
						// their own join result chose.
						sqlcour.append("update cours set dyshuz='").append(sdf.format(date));
						sqlcour.append("' where idcour=").append(IdCour).append(";");
						SQLiteStatement sqstmt = db.compileStatement(sql.toString());
						// Index 17 is cours.nmsagy. String.valueOf turns a null there into the
						// text "null", so bindString, which does not accept null, receives a value
						// either way.
						sqstmt.bindString(1, String.valueOf(c.getString(17)));
						sqstmt.executeInsert();
						sqstmt = db.compileStatement(sqlcour.toString());
						sqstmt.executeUpdateDelete();
					} else {
						//同じ集荷テーブルが存在した時は更新
						sql.append("update shushu set sushuz=");
						// The update keeps the row's keys and changes only the weight, change
						// time, rest flag and manifest flag. riyu is written only when the
						// new-system flag is set.
						sql.append(kg).append(",");
						sql.append("dyhenk='").append(sdf.format(tork)).append("',");
						sql.append("kbyasu=").append(yasumi).append(",");
						if(MyApplication.getIsNewSystem()) {
							sql.append("kbmanifesto=").append(manifesto).append(",");
							sql.append("riyu1=").append(riyu);
						} else {
							sql.append("kbmanifesto=").append(manifesto);
						}
						sql.append(" where nokeiy=").append(c.getInt(c.getColumnIndex("nokeiy1"))).append(" and ");
						sql.append("nokeiya=").append(c.getInt(c.getColumnIndex("nokeiya1"))).append(" and ");
						sql.append("dyshuz=?;");
						SQLiteStatement sqstmt = db.compileStatement(sql.toString());
						// The stored dyshuz text is bound back unchanged, so the where clause
						// matches the exact row the join found.
						sqstmt.bindString(1, String.valueOf(c.getString(c.getColumnIndex("dyshuz1"))));
						sqstmt.executeUpdateDelete();
					}
				}

				//集荷を追加・更新した場合mcntの項目のupdateをする
				sql.setLength(0);
				// This runs once after the loop, whether rows were inserted or updated, and
				// targets the 'cours' row that DBHelper seeds.
				sql.append("update mcnt set cnt003='").append(sdf.format(new Date())).append("',");
				sql.append("cnt004=1 ");
				sql.append("where cnt001='cours'");
				SQLiteStatement sqstmt = db.compileStatement(sql.toString());
				sqstmt.executeUpdateDelete();

				// Marking the transaction successful before ending it commits the writes;
				// endTransaction alone would roll them back.
				db.setTransactionSuccessful();
				db.endTransaction();
				ret = true;
			} else {
				// コース表が登録されていない場合はエラーログ
				YcomLog.Logw(ac, "コース表登録", "【未登録】");
				// With no cours rows for IdCour, nothing was written. Ending without success rolls
				// back, and ret stays false.
				db.endTransaction();
			}
			c.close();
			// Closes the connection opened in the constructor. On an exception the catch below
			// ends the transaction and closes it instead.
			db.close();
		} catch (Exception e) {
			// エラー表示
			YcomLog.Logw(ac, "コース表登録", e.getMessage());
			// The checks are there because the failure may come after the cursor was closed or the
			// transaction was ended. They avoid calling endTransaction when no transaction is
			// open, and the connection is closed on this path too.
			if (c != null) c.close();
			if (db.inTransaction()) db.endTransaction();
			db.close();
		}
		return ret;
	}
	/**
	 * 集荷テーブルに出庫登録データ
	 * @param yasumi 休止区分による回収区分
	 */
	public boolean Shushu_RINJ(long IdCour , Date date, double kg,double m3 , String nomani, int yasumi, int manifesto) {
		// Works like Shushu but for a temporary pickup. It also stores m3 and the manifest number
		// nomani, and it chooses the join keys from the course's isrinj flag. It has no riyu or
		// new-system branch.
		boolean ret = false;// 登録判定
		StringBuilder sql = new StringBuilder();
		StringBuilder sqlcour = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int nocarz=-1;
		int cduntn=-1;
		int cdsagy1=-1;
		int cdsagy2=-1;
		Date tork = new Date();
		Cursor c = null;

		// データベ－ス処理の開始
		try {
			db.beginTransaction();
			// ---------------------------------------
			// 出庫情報
			// 登録済み確認
			// ---------------------------------------
			c =
					db.rawQuery(
							"select * from shukko",
							null
					);
			if (c.getCount() > 0) {
				//登録済み
				while(c.moveToNext()){
					nocarz = c.getInt(1);
					cduntn = c.getInt(5);
					cdsagy1 = c.getInt(6);
					cdsagy2 = c.getInt(7);
				}
			}
			c.close();

			//臨時集荷の判定
			int isrinj = 0;
			c =
					db.rawQuery(
							"select * from cours where idcour="+IdCour,
							null
					);
			if (c.getCount() > 0) {
				while(c.moveToNext()){
					// isrinj keeps the last cours row's value for IdCour, and stays 0 when there
					// are no rows. That one value picks the join for all rows.
					isrinj = c.getInt(c.getColumnIndex("isrinj"));
				}
			}
			c.close();

			// The date is compared with s.dyshuz as the full timestamp text, not only the day. A
			// pickup stored at 10:00:00 does not match a call at 10:00:01, so that call inserts a
			// new row.
			if(isrinj == 0){
				c = db.rawQuery(
						"select c.*,s.nokeiy as nokeiy1,s.nokeiya as nokeiya1,s.dyshuz as dyshuz1 " +
								"from cours c "+
								"left outer join shushu s "+
								"on (c.isrinj=0 and c.nokeiy=s.nokeiy and c.nokeiya=s.nokeiya and s.dyshuz='"+sdf.format(date)+"')"+
								" where c.idcour=" + IdCour,
						null
				);
			} else {
				// Temporary course rows are joined on norinj and norinm instead of the contract
				// code pair. Rows whose isrinj is not 1 never match, so they go to the insert
				// path.
				c = db.rawQuery(
						"select c.*,s.nokeiy as nokeiy1,s.nokeiya as nokeiya1,s.dyshuz as dyshuz1 " +
								"from cours c "+
								"left outer join shushu s "+
								"on (c.isrinj=1 and c.norinj=s.nokeiy and c.norinm=s.nokeiya and s.dyshuz='"+sdf.format(date)+"')"+
								" where c.idcour=" + IdCour,
						null
				);
			}


			if (c.getCount() > 0) {
				while(c.moveToNext()){
					sql.setLength(0);
					sqlcour.setLength(0);
					if (c.isNull(c.getColumnIndex("nokeiy1")) && c.isNull(c.getColumnIndex("nokeiya1")) && c.isNull(c.getColumnIndex("dyshuz1"))) {
						sql.append("insert into shushu values(");

						// The key source is chosen per row from column 29, not from the isrinj
						// read earlier. Zero takes columns 3 and 4; any other value writes columns
						// 29 and 30.
						int isrinji = c.getInt(29);
						if(isrinji == 0) {
							// 契約コード
							sql.append(c.getInt(3)).append(",");
							// 契約コード連番
							sql.append(c.getInt(4)).append(",");
						} else {
							sql.append(c.getInt(29)).append(",");
							sql.append(c.getInt(30)).append(",");
						}
						// 集荷実日
						sql.append("'").append(sdf.format(date)).append("',");
						// コースコード
						sql.append(c.getInt(1)).append(",");
						// コース名
						sql.append("'',");
						// 順番
						sql.append(c.getInt(2)).append(",");
						// 経路順
						sql.append(c.getInt(5)).append(",");
						// 保有車おNo
						sql.append(nocarz).append(",");
						// ドライバー
						sql.append(cduntn).append(",");
						//車輌番号1
						sql.append(cdsagy1).append(",");
						//車輌番号2
						sql.append(cdsagy2).append(",");
						// 集荷数量
						sql.append(kg).append(",");
						// 袋種別コード cours.cdhinz
						sql.append(c.getInt(9)).append(",");
						// 曜日
						sql.append(c.getInt(11)).append(",");
						// 集積場
						sql.append(c.getInt(12)).append(",");
						// 数量
						sql.append(c.getInt(13)).append(",");
						// 休回区分
						sql.append(yasumi).append(",");
						// 回収業者
						sql.append("?,");
						// 集積区分
						sql.append(c.getInt(19)).append(",");
						// 追加区分
						sql.append(c.getInt(20)).append(",");
						// 処分日
						sql.append("null,");
						//登録日
						sql.append("'").append(sdf.format(tork)).append("',");
						//変更日
						sql.append("null,");

						//マニフェスト区分
						sql.append(manifesto).append(",");
						//臨時集荷
						sql.append(m3).append(",");
						// 単引用符はSQL用にエスケープする
						sql.append("'").append(String.valueOf(nomani).replace("'", "''")).append("',");
						// Columns 25 to 28 of the cursor are copied as integers, and a literal 0
						// closes the value list.
						sql.append(c.getInt(25)).append(",");
						sql.append(c.getInt(26)).append(",");
						sql.append(c.getInt(27)).append(",");
						sql.append(c.getInt(28));
						sql.append(",0);");

						sqlcour.append("update cours set dyshuz='").append(sdf.format(date));
						sqlcour.append("' where idcour=").append(IdCour).append(";");

						SQLiteStatement sqstmt = db.compileStatement(sql.toString());
						sqstmt.bindString(1, String.valueOf(c.getString(17)));
						sqstmt.executeInsert();
						sqstmt = db.compileStatement(sqlcour.toString());
						sqstmt.executeUpdateDelete();
					} else {
						//同じ集荷テーブルが存在した時は更新
						sql.append("update shushu set sushuz=");
						sql.append(kg).append(",");
						sql.append("shushu3=").append(m3).append(",");
						// nomani's single quotes are doubled so the value stays inside its SQL
						// string literal. A null nomani is stored as the text "null".
						sql.append("nomanifest='").append(String.valueOf(nomani).replace("'", "''")).append("',");
						sql.append("dyhenk='").append(sdf.format(tork)).append("',");
						sql.append("kbyasu=").append(yasumi).append(",");
						sql.append("kbmanifesto=").append(manifesto);
						sql.append(" where nokeiy=").append(c.getInt(c.getColumnIndex("nokeiy1"))).append(" and ");
						sql.append("nokeiya=").append(c.getInt(c.getColumnIndex("nokeiya1"))).append(" and ");
						sql.append("dyshuz=?;");
						SQLiteStatement sqstmt = db.compileStatement(sql.toString());
						sqstmt.bindString(1, String.valueOf(c.getString(c.getColumnIndex("dyshuz1"))));
						sqstmt.executeUpdateDelete();
					}
				}

				//集荷を追加・更新した場合mcntの項目のupdateをする
				sql.setLength(0);
				sql.append("update mcnt set cnt003='").append(sdf.format(new Date())).append("',");
				sql.append("cnt004=1 ");
				sql.append("where cnt001='cours'");
				SQLiteStatement sqstmt = db.compileStatement(sql.toString());
				sqstmt.executeUpdateDelete();

				db.setTransactionSuccessful();
				db.endTransaction();
				ret = true;
			} else {
				// コース表が登録されていない場合はエラーログ
				YcomLog.Logw(ac, "コース表登録", "【未登録】");
				db.endTransaction();
			}
			c.close();
			db.close();
		} catch (Exception e) {
			// エラー表示
			YcomLog.Logw(ac, "コース表登録", e.getMessage());
			if (c != null) c.close();
			if (db.inTransaction()) db.endTransaction();
			db.close();
		}
		return ret;
	}
	/**
	 * courテーブルのsuport項目をupdateする。
	 * @param IdCour
	 * @param fg
	 */
	public void Support(long IdCour,int fg){
		//courテーブルのupdate sql
		db.beginTransaction();
		// fg is written into support on every cours row with this idcour. The statement runs in
		// its own transaction and then closes the connection opened by the constructor.
		db.execSQL("update cours set support="
				+String.valueOf(fg)
				+" where idcour="+IdCour);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

}
