package app.data.model;

import java.io.Serializable;

/**
 * Holds an order id and HTML text. Nothing here sets either field, so they stay null unless filled
 * externally.
 */
public class PayOrder implements Serializable{

	private String orderId;
	
	private String html;

	/**
	 * @return the orderId
	 */
	public String getOrderId() {
		return orderId;
	}

	/**
	 * @return the html
	 */
	public String getHtml() {
		return html;
	}
}
