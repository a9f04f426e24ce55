/*
 * Holds one list row's fields, namely a number, a name, selection and added flags, and three
 * integer ids, and implements Serializable so whole instances can be written with Java
 * serialization.
 */
package jp.co.dradetec.android004;

import java.io.Serializable;

public class ItemData  implements Serializable {
	private String m_no = "";		// 照会NO
	private String m_name = "";		// 名称
	/**
	 * Both boxed flags start false; ItemAdapter unboxes them, so they must not be set to null.
	 */
	private Boolean m_chk = false;	// 選択
	private Boolean m_add = false;	// 追加
	private int m_id  		= 0;
	private int m_cdcour;
	private int m_nocour  	= 0;
	
	protected ItemData() {
	}

	public String getNo() {
		return m_no;
	}
	public void setNo(String no) {
		m_no = no;
	}

	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		m_name = name;
	}

	public Boolean getChk() {
		return m_chk;
	}
	public void setChk(Boolean chk) {
		m_chk = chk;
	}

	public Boolean getAdd() {
		return m_add;
	}
	public void setAdd(Boolean add) {
		m_add = add;
	}

	
	public int getId() {
		return m_id;
	}
	public void setId(int Id) {
		m_id = Id;
	}

	public int getCdcour() {
		return m_cdcour;
	}
	public void setCdcour(int Cdcour) {
		m_cdcour = Cdcour;
	}

	public int getNocour() {
		return m_nocour;
	}
	public void setNocour(int Nocour) {
		m_nocour = Nocour;
	}
	
}
