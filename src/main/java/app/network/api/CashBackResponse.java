/*
 * Fills cashBacks from the whole body through Cashback.parseList; the list is null until parseBody
 * runs.
 */
package app.network.api;

import java.util.List;

import org.w3c.dom.Element;

import app.core.Cashback;

public class CashBackResponse extends Response {

	public List<Cashback> cashBacks;

	@Override
	void parseBody(Element body) throws Exception {
		cashBacks = Cashback.parseList(body);
	}
}
