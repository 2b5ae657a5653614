// Stand-in for the dispatch server that can't be had: TLS on a loopback port, the client's 0x68
// frames, one session per connection, and the hooks that tests in the same JVM use.
package dispatch;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DispatchServer {

    private static final char[] KEYSTORE_PASSWORD = "dispatch".toCharArray();

    /** Commands that the client sends even before it holds a session (sessionId 0). */
    private static final Set<String> SESSIONLESS = new HashSet<>(Arrays.asList(
            "sessionInit", "unbindCard", "getClientTariffDescription2", "getCashbackDescription"));

    private final SSLServerSocket server;
    private final Thread acceptor;
    private final Commands commands;
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private final AtomicInteger nextSession = new AtomicInteger(1);

    /** Starts listening on 127.0.0.1:port (0 = any free port) in the background. */
    public DispatchServer(int port, File dataFile, File keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        commands = new Commands(Data.load(dataFile), "https://127.0.0.1:" + getPort() + "/pay/");
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "dispatch-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts with the data and key in stubs/server/ of the working directory (the repo root). */
    public static DispatchServer start(int port) throws Exception {
        return new DispatchServer(port, new File("stubs/server/data.xml"), new File("stubs/server/server.p12"));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (Exception ignored) {
        }
        synchronized (sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** The last code that the SMS gateway sent to the phone (e.g. "+77011234567"), or null. */
    public String lastSmsCode(String phone) {
        return commands.lastSmsCode(phone);
    }

    /** Adds a message from support to the ticket, unread; answers the message id. */
    public int addSupportReply(int ticketId, String text) {
        return commands.addSupportReply(ticketId, text);
    }

    /** Minimum time between two state steps of an order (default 10 s; 0 = a step per update). */
    public void setStepInterval(long millis) {
        commands.setStepInterval(millis);
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 16112);
        System.out.println("Dispatch stand-in listening on 127.0.0.1:" + server.getPort() + " (TLS)");
        server.acceptor.join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                sockets.add(socket);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "dispatch-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (Exception e) {
                // closed by stop(), or a failed accept: go on while the socket is open
            }
        }
    }

    /** One connection: one frame in, one frame out, until the client goes away. */
    private void serve(Socket socket) {
        int[] session = { 0 };
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[6];
            while (true) {
                in.readFully(header);
                ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int length = head.getInt(2);
                if (header[0] != 0x68 || header[1] != 6 || length < 4) {
                    break;
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                int sequence = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt();
                String xml = new String(payload, 4, length - 4, StandardCharsets.UTF_8);
                byte[] text = reply(xml, session).getBytes(StandardCharsets.UTF_8);
                ByteBuffer frame = ByteBuffer.allocate(10 + text.length).order(ByteOrder.LITTLE_ENDIAN);
                frame.put((byte) 0x68).put((byte) 6).putInt(4 + text.length).putInt(sequence).put(text);
                out.write(frame.array());
                out.flush();
            }
        } catch (Exception e) {
            // the client closed the connection or sent a broken frame
        } finally {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** The response to one request; session[0] is the connection's session id (0 before sessionInit). */
    private String reply(String xml, int[] session) {
        Node response = new Node("response");
        String command = "";
        String status = "OK";
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            command = request.getAttribute("command");
            String sid = request.getAttribute("sessionId");
            int requested = sid.isEmpty() ? 0 : Integer.parseInt(sid);
            if (requested != 0 ? requested != session[0] : !SESSIONLESS.contains(command)) {
                throw new Commands.Failure("Invalid Session", "Сессия недействительна, подключитесь заново");
            }
            if (command.equals("sessionInit") && session[0] == 0) {
                session[0] = nextSession.getAndIncrement();
            }
            commands.handle(command, request, response);
        } catch (Commands.Failure f) {
            status = f.status;
            response.children.clear();
            response.add("error").text = f.getMessage();
        } catch (Exception e) {
            status = "Error";
            response.children.clear();
            response.add("error").text = "Не удалось обработать запрос: " + e;
        }
        response.set("command", command).set("sessionId", session[0]).set("status", status);
        StringBuilder sb = new StringBuilder();
        response.write(sb);
        return sb.toString();
    }

    /** An element of a reply, written with its attributes escaped. */
    static final class Node {
        final String name;
        final StringBuilder attributes = new StringBuilder();
        final List<Node> children = new ArrayList<>();
        String text;

        Node(String name) {
            this.name = name;
        }

        Node add(String name) {
            Node node = new Node(name);
            children.add(node);
            return node;
        }

        Node set(String key, Object value) {
            attributes.append(' ').append(key).append("=\"").append(escape(String.valueOf(value))).append('"');
            return this;
        }

        Node set(String key, boolean value) {
            return set(key, value ? "1" : "0");
        }

        Node setAll(Map<String, String> values) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                set(e.getKey(), e.getValue());
            }
            return this;
        }

        void write(StringBuilder sb) {
            sb.append('<').append(name).append(attributes);
            if (children.isEmpty() && text == null) {
                sb.append("/>");
                return;
            }
            sb.append('>');
            if (text != null) {
                sb.append(escape(text));
            }
            for (Node child : children) {
                child.write(sb);
            }
            sb.append("</").append(name).append('>');
        }

        private static String escape(String s) {
            StringBuilder sb = new StringBuilder();
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\n': sb.append("&#10;"); break;
                    case '\r': sb.append("&#13;"); break;
                    case '\t': sb.append("&#9;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
