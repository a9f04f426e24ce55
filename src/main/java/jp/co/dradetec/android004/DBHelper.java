/*
 * Defines the local SQLite database LocalData.db, at schema version 2, for the collection app.
 * onCreate creates master tables, course and route tables, per-day work tables and an estimate
 * table, and seeds mcnt with fixed key rows. DbWriter reads and writes these tables through this
 * helper. Android calls onCreate when the file does not exist yet. It calls onUpgrade when the
 * file's stored version is below DB_VERSION, and onUpgrade drops most tables and runs onCreate
 * again, so every create statement uses "if not exists".
 */
package jp.co.dradetec.android004;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Every table is created with plain SQL text and no foreign keys, so no table depends on another's
 * existence and creation order does not matter. Date columns are declared datetime, but SQLite
 * keeps whatever is stored; DbWriter stores them as yyyy-MM-dd HH:mm:ss text and compares them as
 * text.
 */
public class DBHelper extends SQLiteOpenHelper {

	/** データベースバージョン */
	private static final int DB_VERSION = 2;
	/** データベース名 */
	private static final String DB_NAME = "LocalData.db";

	/**
	 * コンストラクタ
	 * データ保存/更新用のDBHelperをインスタンス化します。
	 * 
	 * @param context
	 */
	public DBHelper(Context context) {
		// The null argument selects the default cursor factory. Passing DB_VERSION means raising
		// that constant makes the next open of an existing file go through onUpgrade before any
		// read or write.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * マスタテーブル(マスタ項目)
	 * 受信・出庫・コース表...
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//マスタ項目テーブル 
		db.execSQL(
				"create table if not exists mcnt(" +
				"cnt001 text primary key, " +   //コード
				"cnt002 text, " +               //名前
				"cnt003 datetime, " +           //最終更新日時
				"cnt004 integer, " +            //追加、更新、削除区分
				"cnt005 double)"
		);
		// mcnt is never dropped by onUpgrade, so on an upgrade the table is still there with its
		// rows, and the first insert breaks the cnt001 primary key. The empty catch swallows that
		// error so the remaining tables below are still created. Because the first failing insert
		// jumps straight to the catch, the inserts after it in this block are skipped as well. On
		// a fresh file all seven inserts succeed.
		try{
			//データの初期値
			db.execSQL("insert into mcnt values('resv','受信',null,null,null)");
			db.execSQL("insert into mcnt values('shukko','出庫',null,null,null)");
			// DbWriter looks this row up by its key 'cours'. After writing pickup rows it sets
			// cnt003 to the current time and cnt004 to 1. It relies on this seeded row existing,
			// since it issues an update and never an insert.
			db.execSQL("insert into mcnt values('cours','コース表',null,null,null)");
			db.execSQL("insert into mcnt values('kyukei','休憩',null,null,null)");
			db.execSQL("insert into mcnt values('jyouka','浄化',null,null,null)");
			db.execSQL("insert into mcnt values('kiko','帰庫',null,null,null)");
			// The three trailing nulls leave cnt003, cnt004 and cnt005 empty until something
			// updates the row.
			db.execSQL("insert into mcnt values('send','送信',null,null,null)");
		} catch (Exception e) {}
		//保有車資料テーブル 
		db.execSQL("create table if not exists mcar(" +
				"nocarz integer primary key, " +   //保有車
				"cdbusy integer, " +               //ヤード
				"suseki integer, " +               //車積載
				"nmcars text, " +                  //車名称
				"nmbiko text)"                     //車特記
		);
		//従業員資料テーブル 
		db.execSQL("create table if not exists mjugy(" +
				"cdjugy integer primary key, " +   //従業員コード
				"nmname text, " +                  //従業員名
				"cdbusy integer)"                  //ヤード
		);
		//GS資料テーブル 
		db.execSQL("create table if not exists mgs(" +
				"cdgsst integer primary key, " +   //GSコード
				"nmgsst text, " +                  //GS名
				"nmbiko text)"                     //GS備考
		);
		//回収資料テーブル 
		db.execSQL("create table if not exists mkais(" +
				"cdkais integer primary key, " +   //回収業者コード
				"nmkais text)"                     //回収業者名称
		);
		//袋単価資料テーブル 
		db.execSQL("create table if not exists mhin(" +
				"cdhinz integer primary key, " +   //袋種別コード
				"nmhinz text, " +                  //袋種別

				"cdkais integer)"                  //回収業者コード
		);
		//商品資料テーブル 
		db.execSQL("create table if not exists mshobj(" +
				"cdshobj integer primary key, " +  //商品コード
				"nmshobj text, " +                 //商品名称
				"kbhuyo integer, " +               //不用品区分
				"nmadre text, " +                  //住所
				"nmbiko text)"                     //備考
		);
		//コース資料テーブル 
		db.execSQL("create table if not exists mcour(" +
				"cdcour integer primary key, " +   //コースコード
				"kbdel integer, " +                //削除区分
				"nmcour text, " +                  //コース名
				"cdbusy integer, " +               //ヤード
				"cdyobi integer, " +               //曜日
				"dyteks datetime, " + 
				"dyteke datetime)"
		);
		//コース順テーブル
		db.execSQL("create table if not exists mcourjun(" +
				"cdcour integer, "+                //コースコード
				"nocour integer, " +               //順番
				"nokeiy integer, " +               //契約コード
				"nokeiya integer, " +              //契約コード連番
				"cdkeis integer, " +               //経路順
				"nmsya1s text, " +                 //物件名(支所)
				"nmjyu1s text, " +                 //住所
				"nmjyu2s text, " +                 //住所ビル名等
				"cdhinz integer, " +               //袋種別コード
				"nmhinz text, " +                  //袋種別
				"cdyobi integer, " +               //曜日
				"cdshuz integer, " +               //集積場
				"sybetu integer, " +               //数量
				"nmmemo text, " +                  //搬出方法
				"dtkeie datetime, " +              //契約終了日
				"edyymm datetime, " +              //篇集年月日
				"nmsagy text, " +                  //搬入先施設名称
				"dtkeis datetime, " +              //契約開始日
				"kbshus integer, " +               //集積区分
				"kbmanifesto integer, " +          //マニフェスト区分
				"kbmsg integer, " +                //メッセージ
				"primary key(cdcour,nocour))"
		);

		//マイコーステーブル
		db.execSQL("create table if not exists coury(" +
				"idcour integer primary key, " +   //コースNo       
				"dyshuy datetime, " +              //集荷予年月日 
				"cdcour integer, " +               //コースコード 
				"nmcour text, " +                  //コース名     
				"cdbusy integer, " +               //ヤード       
				"cdyobi integer)"                  //曜日         
		);
		//マイコース順テーブル
		db.execSQL("create table if not exists courym(" +
				"idcour integer, "+                //コースNo
				"dyshuy datetime,"+                //集荷予年月日
				"cdcour integer, "+                //コースコード
				"nocour integer, " +               //順番
				"nokeiy integer, " +               //契約コード
				"nokeiya integer, " +              //契約コード連番
				"cdkeis integer, " +               //経路順
				"nmsya1s text, " +                 //物件名(支所)
				"nmjyu1s text, " +                 //住所
				"nmjyu2s text, " +                 //住所ビル名等
				"cdhinz integer, " +               //袋種別コード
				"nmhinz text, " +                  //袋種別
				"cdyobi integer, " +               //曜日
				"cdshuz integer, " +               //集積場
				"sybetu integer, " +               //数量
				"nmmemo text, " +                  //搬出方法
				"dtkeie datetime, " +              //契約終了日
				"edyymm datetime, " +              //篇集年月日
				"nmsagy text, " +                  //搬入先施設名称
				"dtkeis datetime, " +              //契約開始日
				"kbshus integer, " +               //集積区分
				"kbtuik integer, " +               //追加区分
				"kbmanifesto integer, " +          //マニフェスト区分
				"kbmsg integer, " +                //メッセージ
				"primary key(idcour,dyshuy,cdcour,nocour))"
		);

		//出庫登録テーブル
		db.execSQL("create table if not exists shukko(" +
				"cdcour integer, " +   //コースコード 
				"nocarz integer, " +   //車No         
				"dyshuz datetime, " +  //出庫年月日   
				"nmcour text, " +      //コース名     
				"sumets integer, " +   //車積載量(実数値)   NotNull 
				"cduntn integer, " +   //ドライバー・コード NotNull 
				"cdsagy1 integer, " +  //車輌番号1         NotNull 
				"cdsagy2 integer, " +  //車輌番号2         NotNull
				"dytork datetime,"  +  //登録日                    
				"dyhenk datetime,"  +  //変更日                    
				" primary key(cdcour,nocarz,dyshuz))"
		);

		//コース表テーブル
		db.execSQL("create table if not exists cours(" +
				"idcour integer, "+                //コースNo        
				"cdcour integer, "+                //コースコード    
				"nocour integer, " +               //順番            
				"nokeiy integer, " +               //契約コード      
				"nokeiya integer, " +              //契約コード連番  
				"cdkeis integer, " +               //経路順          
				"nmsya1s text, " +                 //物件名(支所)    
				"nmjyu1s text, " +                 //住所            
				"nmjyu2s text, " +                 //住所ビル名等    
				"cdhinz integer, " +               //袋種別コード    
				"nmhinz text, " +                  //袋種別          
				"cdyobi integer, " +               //曜日            
				"cdshuz integer, " +               //集積場          
				"sybetu integer, " +               //数量            
				"nmmemo text, " +                  //搬出方法        
				"dtkeie datetime, " +              //契約終了日      
				"edyymm datetime, " +              //篇集年月日      
				"nmsagy text, " +                  //搬入先施設名称  
				"dtkeis datetime, " +              //契約開始日      
				"kbshus integer, " +               //集積区分        
				"kbtuik integer, " +               //追加区分        
				"dyshuz datetime, " +              //集荷実日        
				"kbmanifesto integer, " +          //マニフェスト区分
				"kbmsg integer, " +                //メッセージ      
				"support integer)"                 //調整しているか  
		);
		//集荷テーブル
		db.execSQL("create table if not exists shushu(" +
				"nokeiy integer, " +   //契約コード         
				"nokeiya integer, " +  //契約コード連番     
				"dyshuz datetime, " +  //集荷実日           
				"cdcour integer, " +   //コースコード       
				"nmcous text, " +      //コース名           
				"nocour integer, " +   //順番               
				"cdkeis integer, " +   //経路順             
				"nocarz integer, " +   //車No               
				"cduntn integer, " +   //ドライバー・コード 
				"cdsagy1 integer, " +  //車輌番号1          
				"cdsagy2 integer, " +  //車輌番号2          
				"sushuz double, " +     //集荷数量(実数値)   
				"cdhinz integer, " +   //袋種別コード       
				"cdyobi integer, " +   //曜日               
				"cdshuz integer, " +   //集積場             
				"sybetu integer, " +   //回収単価           
				"kbyasu integer, " +   //休回区分           
				"nmsagy taxt, " +      //回収業者名称
				"kbshus integer, " +   //集積区分           
				"kbtuik integer, " +   //追加区分           
				"dyshobn datetime, " + //処分日             
				"dytork datetime, " +  //登録日
				"dyhenk datetime, " +  //変更日
				"kbmanifesto integer, " + //マニフェスト
				"primary key(nokeiy, nokeiya, dyshuz))"
		);
		//処分テーブル
		db.execSQL("create table if not exists shobn(" +
				"dyshob datetime, " +    //処分日   
				"nocarz integer, " +     //車No     
				"cdshob integer, " +     //商品コード
				"cdsagy integer, " +     //搬入先   
				"cdkais integer, " +     //回収業者 
				"sushor integer, " +     //受入数量 
				"sushus integer, " +     //処分数量 
				"sukens integer, " +     //車検積載 
				"nmbiko text, " +        //備考 
				"dytork datetime, " +  //登録日
				"dyhenk datetime, " +    //変更日
				"primary key(dyshob, nocarz))"
		);
		//休憩テーブル
		db.execSQL("create table if not exists kyukei(" +
				"dykyke datetime, " +       //休憩日 
				"nocarz integer, " +        //車No   
				"dystrt datetiem, " + 
				"dyendz, " +       
				"dytork datetime, " +       //登録日
				"dyhenk datetime, " +       //変更日
				"primary key(nocarz, dystrt))"
		);
		//浄化テーブル
		db.execSQL("create table if not exists jyouka(" +
				"dyjyka datetime, " +       //浄化日   
				"nocarz integer, " +        //車No    
				"dystrt datetiem, " +
				"dyendz, " +
				"dytork datetime, " +       //登録日
				"dyhenk datetime, " +       //変更日
				"primary key(nocarz, dystrt))"
		);
		// sensya has the same shape as kyukei and jyouka: the date column first, then the vehicle
		// number, and a composite key of (nocarz, dystrt). At most one row can exist per vehicle
		// and start time. dyendz is declared without a type, so SQLite stores whatever value is
		// given there as is. Unlike kyukei and jyouka, this table is not in onUpgrade's drop list.
		db.execSQL("create table if not exists sensya(" +
				"dysens datetime, " +
				"nocarz integer, " +        //車No    
				"dystrt datetiem, " +
				"dyendz, " +
				"dytork datetime, " +       //登録日
				"dyhenk datetime, " + 
				"primary key(nocarz, dystrt))"
		);
		//給油テーブル
		db.execSQL("create table if not exists kyuyu(" +
				"dykyyu datetime, " +       //給油日   
				"nocarz integer, " +        //車No    
				"kbkyyu integer, " +        //給油区分 
				"sukyyu double, " +          //給油数量 
				"cdgsst integer, " +        //GSコード
				"dytork datetime, " +       //登録日
				"dyhenk datetime, " + //変更日
				"primary key(dykyyu, nocarz))"
		);
		//帰庫テーブル
		db.execSQL("create table if not exists kiko(" +
				"cdcour integer, " +        //コースコード 
				"nocarz integer, " +        //車No         
				"dykiko datetime, " +       //帰庫日       
				"nmcour text, " +           //コース名     
				"sumete integer, " +        //車積載量手   
				"sutumi double, " +          //車積載量詰   
				"dytork datetime, " +       //登録日
				"dyhenk datetime, " + //変更日
				"primary key(cdcour, nocarz, dykiko))"
		);
		//見積テーブル
		db.execSQL("create table if not exists rinjmitu(" +
				"nomitu integer primary key, " + //見積No
				"sumitu double, " +          //数量
				"kbtan integer, " +          //単位
				"knmitu double, " +          //金額
				"dytork datetime, " +       //登録日
				"dyhenk datetime)"          //変更日
		);
	}

	/**
	 * oldVersion and newVersion are not looked at, so every version step takes the same path.
	 * Eighteen tables are dropped and then rebuilt empty by onCreate, which loses all rows in
	 * them. mcnt, sensya and rinjmitu are not dropped. Their rows survive because onCreate's
	 * create-if-not-exists statements skip tables that already exist.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//テーブルの削除
		db.execSQL("drop table if exists mcar");
		// The drops can run in any order because the schema declares no foreign keys between
		// tables.
		db.execSQL("drop table if exists mjugy");
		db.execSQL("drop table if exists mgs");
		db.execSQL("drop table if exists mkais");
		db.execSQL("drop table if exists mhin");
		db.execSQL("drop table if exists mshobj");
		db.execSQL("drop table if exists mcour");
		db.execSQL("drop table if exists mcourjun");
		db.execSQL("drop table if exists coury");
		db.execSQL("drop table if exists courym");
		db.execSQL("drop table if exists shukko");
		db.execSQL("drop table if exists cours");
		db.execSQL("drop table if exists shushu");
		db.execSQL("drop table if exists shobn");
		db.execSQL("drop table if exists kyukei");
		db.execSQL("drop table if exists jyouka");
		db.execSQL("drop table if exists kyuyu");
		db.execSQL("drop table if exists kiko");
		// onCreate must run after the drops so that the tables come back with the current column
		// lists. It also tries to reseed mcnt, and that reseeding is absorbed by the empty catch
		// there because the mcnt rows still exist.
		onCreate(db);
	}



}
