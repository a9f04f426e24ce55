/*
 * Holds one row of course data for a list adapter, and is Serializable so a whole row can be
 * passed between components. The constructor fills the identifying, address, item and status
 * fields from its arguments and sets the reservation, input and stop flags to false. Every other
 * field keeps its Java default until a setter or a direct assignment changes it. Each getter
 * returns the stored field and each setter overwrites it with no checks. All fields are public, so
 * code may also read or write them directly without the accessors.
 */
package jp.co.dradetec.android004;

import java.io.Serializable;
import java.util.Date;

/**
 * Adapter用　データ構造
 */
public class CoursListItem implements Serializable {
    public int id; //カラムＩＤ
    public int cdcour;   //コードーコース
    public int nocour;   //コード　コース番号
    public int cdkeis;   // コース経緯コード
    public String nmsya1s;   // 車輛番号
    public String nmjyu1s;    //住所１
    public String nmjyu2s;  //住所２
    public int cdhinz;  //品名コード
    public String nmhinz; // 品名
    public String nmsagy; //作業名
    public String nmmemo;   // メモ
    /**
     * The Date is stored by reference, so if a caller later changes the same Date object, this row
     * changes too.
     */
    public Date dtkeis;    // コース経緯日時
    public int kbshus;    //種別
    /**
     * The constructor does not set this field, so it is null until setTime is called.
     */
    public Date time;
    /**
     * Starts at 0.0 until setKg is called, as do m3, sumin and sumax, so an unset value looks the
     * same as a stored zero.
     */
    public double kg;
    /**
     * Boxed, so it holds whatever the caller passes, including null, and getFgcur returns it
     * unchanged.
     */
    public Boolean fgcur;   //表示用
    public int kbtuik;   //追加　区分
    public int cdsybetu; //車輛種別
    /**
     * kbyasu, kbinput and kbstop are boxed, but the constructor sets them to false, so they are
     * null only if a setter stores null.
     */
    public Boolean kbyasu;//予約区分
    public Boolean kbinput;//入力区分
    public Boolean kbstop;//中止区分
    public int kbmanifesto;  // マニ区分
    public int kbmsg; // 電文区分
    public int manifesto;  // マニ選択済み
    public int  support;   //引渡し処理済み
    public int  nokeiya;  //コース経緯No
    public int cdshobn;   // 処分コード
    public String nmshobn;//処分名
    public double m3; //M3
    public String nomani; //マニフェスト番号
    public String  ahyou; // Ａ票番号
    /**
     * Primitive unlike the other flags, so it defaults to false and can never be null.
     */
    public boolean  kbsanp; //サンプル区分
    public double  sumin;
    public double  sumax;
    public int riyu1; //高土の処理区分　"マキ"、”でない”　sumin,sumax,riyu1　一行に表示
    public int riyu2;
    /**
     * Has no getter or setter, so callers read and write this public field directly; it is 0 until
     * they do.
     */
    public long noriji; //臨時No (cours.norinj)
    /**
     * The arguments do not follow the field declaration order: Fgcur comes after Kbtuik and
     * Cdsybetu, and the last two ints, mft and msg, become kbmanifesto and kbmsg. Swapping two
     * adjacent int arguments still compiles, so match call sites by position with care.
     */
    public CoursListItem(int Id,int Cdcour,int Nocour, int Cdkeis, String Nmsya1s,  String Nmjyu1s, String Nmjyu2s,
                         int Cdhinz,String Nmhinz,String Nmsagy, String Nmmemo,
                         Date Dtkeis, int Kbshus,int Kbtuik,int Cdsybetu,Boolean Fgcur,int mft,int msg ) {
        id = Id;
        cdcour = Cdcour;
        nocour  = Nocour;
        cdkeis  = Cdkeis;
        nmsya1s = Nmsya1s;
        nmjyu1s  = Nmjyu1s;
        nmjyu2s  = Nmjyu2s;
        cdhinz = Cdhinz;
        nmhinz = Nmhinz;
        nmsagy  = Nmsagy;
        nmmemo  = Nmmemo;
        dtkeis  = Dtkeis;
        kbshus = Kbshus;
        fgcur  = Fgcur;
        kbtuik  = Kbtuik;
        cdsybetu  = Cdsybetu;
        // These three are set here instead of taken as arguments, so every new row starts with all
        // three flags false.
        kbyasu = false;
        kbinput = false;
        kbstop = false;
        kbmanifesto=mft;
        kbmsg=msg;

    };
    public int getId(){
        return id;
    }
    public void setId( int Id){
        id = Id;
    }
    //コードーコース
    public int getCdcour(){
        return cdcour;
    }
    public void setCdcour(int Cdcour){
        cdcour = Cdcour;
    }
    //コード　コース番号
    public int getNocour(){
        return nocour;
    }
    public void setNocour( int Nocour){
        nocour = Nocour;
    }
    //コース経緯コード
    public int getCdkeis(){
        return cdkeis;
    }
    public void setCdkeis( int Cdkeis){
        cdkeis = Cdkeis;
    }
    // 車輛番号
    public String getNmsya1s(){
        return nmsya1s;
    }
    public void setNmsya1s( String Nmsya1s){
        nmsya1s = Nmsya1s;
    }
    //住所１
    public String getNmjyu1s(){
        return nmjyu1s;
    }
    public void setNmjyu1s( String Nmjyu1s){
        nmjyu1s = Nmjyu1s;
    }
    //住所２
    public String getNmjyu2s(){
        return nmjyu2s;
    }
    public void setNmjyu2s( String Nmjyu2s){
        nmjyu2s = Nmjyu2s;
    }
    //品名コード
    public int getCdhinz(){
        return cdhinz;
    }
    public void setCdhinz( int Cdhinz){
        cdhinz = Cdhinz;
    }

    // 品名
    public String getNmhinz(){
        return nmhinz;
    }
    public void setNmhinz( String Nmhinz){
        nmhinz = Nmhinz;
    }
    //作業名
    public String getNmsagy(){
        return nmsagy;
    }
    public void setNmsagy( String Nmsagy){
        nmsagy = Nmsagy;
    }
    // メモ
    public String getNmmemo(){
        return nmmemo;
    }
    public void setNmmemo( String Nmmemo){
        nmmemo = Nmmemo;
    }
    // コース経緯日時
    public Date getDtkeis(){
        return dtkeis;
    }
    public void setDtkeis( Date Dtkeis){
        dtkeis = Dtkeis;
    }
    //種別
    public int getKbshus() {
        return kbshus;
    }

    public void setKbshus( int Kbshus) {
        kbshus = Kbshus;
    }
    // タイムー
    public Date getTime() {
        return time;
    }

    public void setTime( Date Time) {
        time = Time;
    }
    public double getKg() {
        return kg;
    }

    public void setKg( double Kg) {
        kg = Kg;
    }

    //表示用
    public Boolean getFgcur() {
        return fgcur;
    }

    public void setFgcur( Boolean Fgcur) {
        fgcur = Fgcur;
    }
    //追加
    public int getKbtuik() {
        return kbtuik;
    }

    public void setKbtuik( int Kbtuik) {
        kbtuik = Kbtuik;
    }
    //車輛種別
    public int  getCdsybetu() {
        return cdsybetu;
    }

    public void setCdsybetu( int Cdsybetu) {
        cdsybetu = Cdsybetu;
    }
    //予約区分
    public Boolean getKbyasu() {
        return kbyasu;
    }

    public void setKbyasu( Boolean Kbyasu) {
        kbyasu = Kbyasu;
    }
    //入力区分
    public Boolean  getKbinput() {
        return kbinput;
    }

    public void setKbinput( Boolean Kbinput) {
        kbinput = Kbinput;
    }
    //中止区分
    public Boolean   getKbstop() {
        return kbstop;
    }

    public void setKbstop( Boolean Kbstop) {
        kbstop = Kbstop;
    }
    //区分  マニ選択区分
    public int getKbmanifesto(){
        return kbmanifesto;
    }
    public void setKbmanifesto(int Mft){
        kbmanifesto=Mft;
    }
    public int getKbmsg(){
        return kbmsg;
    }
    public void setKbmsg(int Kbmsg){
        kbmsg=Kbmsg;
    }
    //マニフェスト選択済
    public int getManifesto() {
        return manifesto;
    }
    /**
     * Separate from kbmanifesto: the constructor sets kbmanifesto, but this field starts at 0 and
     * changes only through this setter or a direct assignment.
     */
    public void setManifesto( int Mft) {
        manifesto = Mft;
    }
    //引渡し完了
    public int getSupport(){
        return support;
    }
    /**
     * Any int is accepted and stored as given, with no range check.
     */
    public void  setSupport(int spt){
        support=spt;
    }
    //コース経緯０Ｎ
    public int getNokeiya() {
        return nokeiya;
    }

    public void setNokeiya( int noa) {
        nokeiya = noa;
    }
    //処分コード
    public int getCdshobn() {
        return cdshobn;
    }

    public void  setCdshobn( int shobn) {
        cdshobn = shobn;
    }
    //処分名
    public String  getNmshobn() {
        return nmshobn;
    }

    public void setNmshobn( String shobn) {
        nmshobn = shobn;
    }
    //M3
    public double getM3() {
        return m3;
    }
    public void setM3(double _m3){
        m3=_m3;
    }
    //マニフェスト番号
    public String getNomani(){
        return nomani;
    }
    public void setNomani(String _nomani){
        nomani=_nomani;
    }
    //Ａ票番号
    public String getAhyou() {
        return ahyou;
    }
    public void setAhyou(String _ahyou){
        ahyou=_ahyou;
    }
    //サンプル区分
    public boolean getKbsanp() {
        return kbsanp;
    }
    public void setKbsanp(boolean _kbsanp){
        kbsanp=_kbsanp;
    }
    /**
     * sumin and sumax are set independently, and nothing here keeps sumin at or below sumax.
     */
    public double getSumin() {
        return sumin;
    }
    public void setSumin(double _sumin){
        sumin=_sumin;
    }
    public double getSumax(){
        return sumax;
    }
    public void setSumax(double _sumax){
        sumax=_sumax;
    }
    //高土　区分 マキ　or　でない
    public int getRiyu1(){
        return riyu1;
    }
    public void setRiyu1(int _riyu1){
        riyu1=_riyu1;
    }
    /**
     * The constructor never sets riyu2, so it stays 0 until setRiyu2 is called.
     */
    public int getRiyu2(){
        return riyu2;
    }
    public void setRiyu2(int _riyu2){
        riyu2=_riyu2;
    }

}
