package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

/**
 * The ReservationResult is a VO object for reservation result for
 * Guest Express webservice.
 *
 */
public class ReservationResult extends BaseVO  {
	
	// Constants
	private static final long 	serialVersionUID 	= 1L;
	
	// Variables
	private List<ReservationDetail>		Reservations;
	/**
	 * This field has the same name as its type. Inside this class, TokenStatus in an expression
	 * means the field.
	 */
	private TokenStatus					TokenStatus;
	
	
	/**
	 * Null until set, not an empty list. The stored list is returned itself, not a copy.
	 */
	public List<ReservationDetail> getReservations() {
		return Reservations;
	}
	public void setReservations(List<ReservationDetail> reservations) {
		this.Reservations = reservations;
	}
	public TokenStatus getTokenStatus() {
		return TokenStatus;
	}
	public void setTokenStatus(TokenStatus tokenStatus) {
		this.TokenStatus = tokenStatus;
	}


}
