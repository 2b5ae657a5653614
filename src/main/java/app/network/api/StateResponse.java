package app.network.api;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.Order;
import app.core.SupportTicket;
import app.core.TicketMessage;
import app.xml.XmlUtils;

/**
 * Ответ с состоянием
 */
public class StateResponse extends Response {

    /**
     * Replaced wholesale by parseBody. The other two lists only ever grow.
     */
    public ArrayList<Order> orders = new ArrayList<>();
    public ArrayList<String> systemMessages = new ArrayList<>();
    public ArrayList<SupportTicket> supportTickets = new ArrayList<>();

    /**
     * Парсит сведения об обращениях в техподдержку
     *
     * @param node узел
     */
    private void parseSupportTickets(Element node) throws Exception {
        // ищем директорию
        Element folderNode = XmlUtils.findChild(node, "supportTickets");
        // With no supportTickets element the list stays empty.
        if (folderNode == null) {
            return;
        }

        // считываем все элементы в директории
        NodeList list = folderNode.getElementsByTagName("ticket");
        for (int i = 0; i < list.getLength(); i++) {
            SupportTicket details = new SupportTicket();
            Element p = (Element) list.item(i);

            // парсим XML в обращение
            details.id = XmlUtils.getRequiredInt(p, "ticketId");
            XmlUtils.getRequiredInt(p, "state");
            XmlUtils.getRequiredLong(p, "createTime");
            details.updatedAt = XmlUtils.getRequiredLong(p, "updateTime");

            // Also searches all descendants. Each message becomes a TicketMessage on the ticket's
            // messages list.
            NodeList messagesList = p.getElementsByTagName("message");
            for (int j = 0; j < messagesList.getLength(); j++) {
                TicketMessage msg = new TicketMessage();
                Element pm = (Element) messagesList.item(j);

                msg.id = XmlUtils.getRequiredInt(pm, "messageId");
                msg.timestamp = XmlUtils.getRequiredLong(pm, "createTime");
                msg.type = XmlUtils.getRequiredInt(pm, "messageType");
                msg.read = XmlUtils.getRequiredBoolean(pm, "readStatus");
                msg.text = XmlUtils.getRequiredAttribute(pm, "message");

                details.messages.add(msg);
            }

            // добавляем элемент в список
            supportTickets.add(details);
        }
    }

    /**
     * Парсит системные сообщения
     *
     * @param node узел
     */
    private void parseSystemMessages(Element node) throws Exception {
        // ищем директорию
        Element folderNode = XmlUtils.findChild(node, "systemMessages");
        // With no systemMessages element the list stays empty.
        if (folderNode == null) {
            return;
        }

        // считываем все элементы в директории
        NodeList list = folderNode.getElementsByTagName("message");
        for (int i = 0; i < list.getLength(); i++) {
            Element p = (Element) list.item(i);

            // парсим XML в сообщение
            systemMessages.add(XmlUtils.getRequiredAttribute(p, "text"));
        }
    }

    @Override
    void parseBody(Element doc) throws Exception {
        // парсим список элементов
        orders = Order.listFromXml(doc);

        // парсим системные сообщения и обращения
        parseSystemMessages(doc);
        parseSupportTickets(doc);
    }
}
