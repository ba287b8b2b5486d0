/*
 * Stand-in for AWS Systems Manager Parameter Store (GetParameter, GetParametersByPath; JSON 1.1
 * protocol) and STS (AssumeRole; query protocol), on one loopback HTTP port. It serves the
 * parameters of a properties file whose keys are full parameter names.
 * Usage: AwsStub PORT PARAMETERS_FILE
 */
package com.draralio.atlas.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

public class AwsStub {
    /**
     * Every GetParametersByPath page holds up to ten parameters and MaxResults is ignored, while
     * SSM honours MaxResults from 1 to 10; NextToken here is just the index of the next parameter.
     */
    private static final int MAX_PAGE_SIZE = 10;

    private final TreeMap<String, String> parameters = new TreeMap<>();
    private final long lastModifiedSeconds;
    private HttpServer server;

    public AwsStub(Path parametersFile) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(parametersFile)) {
            properties.load(input);
        }
        properties.stringPropertyNames().forEach(name -> parameters.put(name, properties.getProperty(name)));
        lastModifiedSeconds = Files.getLastModifiedTime(parametersFile).toInstant().getEpochSecond();
    }

    public static void main(String[] args) throws IOException {
        new AwsStub(Path.of(args[1])).start(Integer.parseInt(args[0]));
    }

    /**
     * Starts serving on 127.0.0.1; port 0 picks a free one. Returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        // No request signature or credentials are checked, and any request without X-Amz-Target is
        // treated as STS, unlike AWS, which rejects unsigned calls.
        try {
            if (target == null) {
                handleSts(exchange, body);
            } else if (target.equals("AmazonSSM.GetParameter")) {
                getParameter(exchange, JsonParser.parseString(body).getAsJsonObject());
            } else if (target.equals("AmazonSSM.GetParametersByPath")) {
                getParametersByPath(exchange, JsonParser.parseString(body).getAsJsonObject());
            } else {
                sendError(exchange, "InvalidAction", "Unsupported operation " + target);
            }
        } catch (RuntimeException e) {
            sendError(exchange, "ValidationException", String.valueOf(e.getMessage()));
        }
    }

    private void getParameter(HttpExchange exchange, JsonObject request) throws IOException {
        String name = request.get("Name").getAsString();
        String value = parameters.get(name);
        if (value == null) {
            sendError(exchange, "ParameterNotFound", "Parameter " + name + " not found.");
            return;
        }
        JsonObject response = new JsonObject();
        response.add("Parameter", toJson(name, value));
        sendJson(exchange, response);
    }

    private void getParametersByPath(HttpExchange exchange, JsonObject request) throws IOException {
        String path = request.get("Path").getAsString();
        String base = path.endsWith("/") ? path : path + "/";
        boolean recursive = request.has("Recursive") && request.get("Recursive").getAsBoolean();
        int start = request.has("NextToken") ? Integer.parseInt(request.get("NextToken").getAsString()) : 0;

        List<String> matching = parameters.keySet().stream()
            .filter(name -> name.startsWith(base) && name.length() > base.length())
            .filter(name -> recursive || !name.substring(base.length()).contains("/"))
            .toList();

        JsonArray page = new JsonArray();
        int end = Math.min(start + MAX_PAGE_SIZE, matching.size());
        for (String name : matching.subList(start, end)) {
            page.add(toJson(name, parameters.get(name)));
        }
        JsonObject response = new JsonObject();
        response.add("Parameters", page);
        if (end < matching.size()) {
            response.addProperty("NextToken", String.valueOf(end));
        }
        sendJson(exchange, response);
    }

    private JsonObject toJson(String name, String value) {
        JsonObject parameter = new JsonObject();
        parameter.addProperty("Name", name);
        // Every parameter is reported as a String at version 1 with the file's modification time,
        // whereas SSM keeps each parameter's own type, version and date.
        parameter.addProperty("Type", "String");
        parameter.addProperty("Value", value);
        parameter.addProperty("Version", 1);
        parameter.addProperty("LastModifiedDate", lastModifiedSeconds);
        parameter.addProperty("ARN", "arn:aws:ssm:us-east-1:000000000000:parameter" + name);
        parameter.addProperty("DataType", "text");
        return parameter;
    }

    private void handleSts(HttpExchange exchange, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        if (!"AssumeRole".equals(form.get("Action"))) {
            send(exchange, 400, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code>"
                + "<Message>Unsupported action</Message></Error></ErrorResponse>");
            return;
        }
        String roleArn = form.get("RoleArn");
        String sessionName = form.get("RoleSessionName");
        // DurationSeconds is not range-checked here, while STS rejects values below 900 seconds or
        // above the role's maximum.
        long duration = Long.parseLong(form.getOrDefault("DurationSeconds", "3600"));
        String role = roleArn.substring(roleArn.lastIndexOf('/') + 1);
        String xml = "<AssumeRoleResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><AssumeRoleResult>"
            + "<Credentials><AccessKeyId>ASIA" + random(16) + "</AccessKeyId>"
            + "<SecretAccessKey>" + random(40) + "</SecretAccessKey>"
            + "<SessionToken>" + random(64) + "</SessionToken>"
            + "<Expiration>" + Instant.now().plusSeconds(duration) + "</Expiration></Credentials>"
            + "<AssumedRoleUser><AssumedRoleId>AROA" + random(16) + ":" + sessionName + "</AssumedRoleId>"
            + "<Arn>arn:aws:sts::000000000000:assumed-role/" + role + "/" + sessionName + "</Arn></AssumedRoleUser>"
            + "</AssumeRoleResult><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
            + "</AssumeRoleResponse>";
        send(exchange, 200, "text/xml", xml);
    }

    private static String random(int length) {
        StringBuilder value = new StringBuilder();
        while (value.length() < length) {
            value.append(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        return value.substring(0, length);
    }

    private void sendError(HttpExchange exchange, String type, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        exchange.getResponseHeaders().add("x-amzn-ErrorType", type);
        send(exchange, 400, "application/x-amz-json-1.1", error.toString());
    }

    private void sendJson(HttpExchange exchange, JsonObject response) throws IOException {
        send(exchange, 200, "application/x-amz-json-1.1", response.toString());
    }

    private void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
