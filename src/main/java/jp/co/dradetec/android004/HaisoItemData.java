/*
 * Serializable holder for one row's values, filled through setters and read by HaisoItemAdapter,
 * which changes its checked state from the row checkbox and uses its added flag, getNorinj,
 * getCdyote, getNocour and drag flag for row display and selectability. Strings start empty, flags
 * false and numbers zero.
 */
package jp.co.dradetec.android004;

import java.io.Serializable;

public class HaisoItemData implements Serializable {
	private String	m_no = "";
	private String	m_name = "";
	/**
	 * Written by the row checkbox listener whenever the box is toggled.
	 */
	private Boolean	m_chk = false;
	/**
	 * When true the adapter shows the delete icon for this row.
	 */
	private Boolean	m_add = false;
	private long	m_id = 0;
	private long	m_idh = 0;
	/**
	 * A positive value enables the row's info icon; any nonzero value also makes the row
	 * selectable.
	 */
	private long	m_norinj = 0;
	private int		m_cdcour = 0;
	/**
	 * Only the remainder modulo 100 matters to row selectability: any nonzero remainder enables
	 * the row.
	 */
	private int 	m_nocour = 0;

	private int		m_cdyote = 0;
	private String	m_nmyote = "";
	private String	m_bcolor = "";
	private String	m_fcolor = "";
	/**
	 * True makes the row selectable regardless of the other fields.
	 */
	private Boolean	m_drag = false;

	/**
	 * Protected, so only classes in this package or subclasses can create instances.
	 */
	protected HaisoItemData() {
	}

	public String getNo() {
		return m_no;
	}
	public void setNo(String no ) {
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

	public long getId() {
		return m_id;
	}
	public void setId(long Id ) {
		m_id = Id;
	}

	public long getIdh() {
		return m_idh;
	}
	public void setIdh(long Idh ) {
		m_idh = Idh;
	}

	public long getNorinj() {
		return m_norinj;
	}
	public void setNorinj(long Norinj ) {
		m_norinj = Norinj;
	}

	public int getCdcour() {
		return m_cdcour;
	}
	public void setCdcour(int Cdcour ) {
		m_cdcour = Cdcour;
	}

	public int getNocour() {
		return m_nocour;
	}
	public void setNocour(int Nocour ) {
		m_nocour = Nocour;
	}

	public int getCdyote() {
		return m_cdyote;
	}
	public void setCdyote(int Cdyote ) {
		m_cdyote = Cdyote;
	}

	public String getNmyote() {
		return m_nmyote;
	}
	public void setNmyote(String Nmyote ) {
		m_nmyote = Nmyote;
	}

	public String getBColor() {
		return m_bcolor;
	}
	public void setBColor(String Color ) {
		m_bcolor = Color;
	}

	public String getFColor() {
		return m_fcolor;
	}
	public void setFColor(String Color ) {
		m_fcolor = Color;
	}

	public Boolean getDrag() {
		return m_drag;
	}
	public void setDrag(Boolean Drag ) {
		m_drag = Drag;
	}

}
