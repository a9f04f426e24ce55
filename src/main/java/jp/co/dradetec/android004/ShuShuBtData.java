/*
 * Serializable pair of a time string and an integer amount, used as one data sample.
 */
package jp.co.dradetec.android004;

import java.io.Serializable;

public class ShuShuBtData implements Serializable {
	private String _time;
	private int _ryou;

	ShuShuBtData(){}

	ShuShuBtData(String time, int ryou){
		_time = time;
		_ryou = ryou;
	}

	public String getTime(){
		return _time;
	}
	public void setTime(String time){
		_time=time;
	}

	public int getRyou(){
		return _ryou;
	}
	public void setRyou(int ryou){
		_ryou=ryou;
	}

	@Override
	public boolean equals(Object obj) {
		ShuShuBtData data = (ShuShuBtData)obj;
		// Two samples are equal when both their time text and their amount match.
		return data.getTime().equals(_time) && data.getRyou() == _ryou;
	}
}
