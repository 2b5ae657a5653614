package app.network.api;

import java.io.IOException;

import app.xml.XmlWriter;

/**
 * Запрос
 */
public class Request extends XmlWriter {

    /**
     * Название команды
     */
    private String command;

    /**
     * Создает запрос с базовыми параметрами
     *
     * @param command   название команды
     * @param deviceId  идентификатор устройства
     * @param sessionId идентификатор сессии
     */
    public Request(String command, String deviceId, int sessionId) throws IOException {
        // запоминаем
        this.command = command;

        // The request tag is opened and left open, so tags that callers start afterwards nest
        // inside it.
        startTag("request");
        attributeString("deviceUid", deviceId); // идентификатор устройства
        // Before a session exists this sends 0.
        attributeInt("sessionId", sessionId); // идентификатор сессии
        attributeString("command", command); // команда
    }

    /**
     * Возвращает название команды
     */
    public String getCommand() {
        return command;
    }
}
