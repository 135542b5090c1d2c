// Stand-in for the app's API server, run in-process by the tests and the start on 127.0.0.1.
// It answers from stubs/server/api-data.xml: settings, SIP accounts, languages and colours.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class ApiServer {
    public final String url;
    /** The names of the calls received, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final Document data;

    public ApiServer() throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/server/api-data.xml"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        calls.add(call);
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        byte[] reply = answer(call, params).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String answer(String call, Map<String, String> params) {
        Element root = data.getDocumentElement();
        if (!root.getAttribute("apiUser").equals(params.get("APIusr")) || !root.getAttribute("apiPwd").equals(params.get("APIpwd")))
            return "<Error>Invalid API credentials</Error>";
        switch (call) {
            case "AppSettings":
                Element settings = first(root, "AppSettings");
                first(settings, "ApiUrl").setTextContent(url);
                return xml(settings);
            case "EnableSipCalling":
                for (Element client : elements(root, "Client"))
                    if (client.getAttribute("id").equals(params.get("ClientId")) && client.getAttribute("key").equals(params.get("ClientKey")))
                        return xml(client);
                return "<Error>Unknown client</Error>";
            case "Language":
                String lang = String.valueOf(params.get("Lang")).split("_")[0];
                Element chosen = null;
                for (Element e : elements(root, "Lang"))
                    if (e.getAttribute("code").equals(lang) || (chosen == null && e.getAttribute("default").equals("true")))
                        chosen = e;
                return xml(chosen);
            case "UiColors":
                return xml(first(root, "Colors"));
            default:
                return "<Error>Unknown call " + call + "</Error>";
        }
    }

    private static Element first(Element parent, String tag) {
        return (Element) parent.getElementsByTagName(tag).item(0);
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++)
            result.add((Element) list.item(i));
        return result;
    }

    private static String xml(Node node) {
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
