/*
 * Turns an XML reply into a typed object. parse picks the Response subclass registered for the
 * root's command attribute, falling back to MessageResponse, then reads sessionId and status. When
 * status is "OK" it hands the root element to the subclass's parseBody. Any other status,
 * including a missing attribute, marks an error whose text comes from the required error child.
 */
package app.network.api;

import android.text.TextUtils;

import java.util.HashMap;

import org.w3c.dom.Element;

import app.xml.XmlUtils;

public abstract class Response {
	
	public Object tag;
	
	String command;
	String status;
	String errorMessage;
	int sessionId;
	
	/**
	 * Maps each command name to its response class; registering a name again replaces the earlier
	 * class.
	 */
	static final HashMap<String, Class<? extends Response>> commandTypes = new HashMap<>();
	
	static {
		registerCommand("getPrice", PriceResponse.class);
		registerCommand("registerDevice", RegisterDeviceResponse.class);
		registerCommand("registerDeviceByFirebase", RegisterDeviceResponse.class);
		registerCommand("update", StateResponse.class);
		registerCommand("getBestAddresses", AddressesResponse.class);
		registerCommand("getBestCities", CitiesResponse.class);
		registerCommand("getProfile", ProfileResponse.class);
		registerCommand("getHistory", HistoryResponse.class);
		registerCommand("sessionInit", SettingsResponse.class);
                registerCommand("supportTicket", TicketResponse.class);
                registerCommand("getRegisterDeviceParams", RegisterDeviceParamsResponse.class);
		registerCommand("getCashBack", CashBackResponse.class);
		registerCommand("getBindings", RawResponse.class);
		registerCommand("bindCard", RawResponse.class);
	}
	
	protected static void registerCommand(String command, Class<? extends Response> type) {
		commandTypes.put(command, type);
	}
	
	public static Response parse(Element root, Object tag) throws Exception {
		String cmd = root.getAttribute("command");
		Class<? extends Response> type = commandTypes.get(cmd);
		if (type == null) {
			type = MessageResponse.class;
		}

		// Reflection needs an accessible no-argument constructor. sessionId is required even in
		// error replies, and tag is set only when parsing succeeds.
		Response resp = type.newInstance();
		resp.command = cmd;
		resp.sessionId = XmlUtils.getRequiredInt(root, "sessionId");
		resp.readResponse(root, cmd);
		resp.tag = tag;
		return resp;
	}
	
	public String getCommand() {
		return command;
	}

	
	public String getError() {
		return errorMessage;
	}

	public String getStatus() {
		return status;
	}
	
	void readResponse(Element root, String command) throws Exception {
		
		status = root.getAttribute("status");
		if (isError()) {
			Element err = XmlUtils.getRequiredChild(root, "error");
			errorMessage = err.getTextContent();
		} else {
			try {
				// Rethrows a subclass failure as ResponseParseException carrying the command name.
				parseBody(root);
			} catch (Exception ex) {
				throw new ResponseParseException(command, ex.getMessage());
			}
		}
	}
	
	abstract void parseBody(Element body) throws Exception;
	
	public boolean isError() {
		return !TextUtils.equals("OK", this.status);
	}
}
