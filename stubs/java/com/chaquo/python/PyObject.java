/*
 * Stand-in for Chaquopy's PyObject: a module whose functions callAttr runs in a python3 child
 * process (stubs/python/chaquopy_stand_in.py), with src/main/python and stubs/python on its path,
 * relative to the working directory. Strings, numbers, booleans and null pass as values; any
 * other Java object passes as a proxy whose method calls, made in Python, run here on that object
 * and return their result. A Python exception comes back as a RuntimeException.
 */
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PyObject {
    /**
     * A module's name, or the value that a call returned.
     */
    private final Object value;

    PyObject(Object value) {
        this.value = value;
    }

    public PyObject callAttr(String key, Object... args) {
        // Unlike Chaquopy, which keeps its modules in one embedded interpreter, this stub starts a
        // new python3 process for each call. Any module-level state that one call sets is
        // therefore gone by the next call.
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/python/chaquopy_stand_in.py")
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("PYTHONPATH", "src/main/python:stubs/python");
        builder.environment().put("PYTHONIOENCODING", "utf-8");
        Process process = null;
        try {
            List<Object> objects = new ArrayList<>();
            JSONArray values = new JSONArray();
            for (Object arg : args) values.put(encode(arg, objects));
            process = builder.start();
            BufferedReader from = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            Writer to = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            send(to, new JSONObject().put("module", value).put("function", key).put("args", values));
            for (String line; (line = from.readLine()) != null; ) {
                JSONObject message = new JSONObject(line);
                if (message.has("return")) return new PyObject(decode(message.get("return"), objects));
                // Chaquopy raises PyException, a RuntimeException subclass that carries the Python
                // traceback. This stub throws a plain RuntimeException that holds only the text
                // Python sent back.
                if (message.has("raise")) throw new RuntimeException(message.getString("raise"));
                JSONObject reply = new JSONObject();
                try {
                    Object result = invoke(objects.get(message.getInt("call")),
                            message.getString("method"), message.getJSONArray("args"), objects);
                    reply.put("result", encode(result, objects));
                } catch (ReflectiveOperationException | RuntimeException failed) {
                    Throwable cause = failed instanceof InvocationTargetException ? failed.getCause() : failed;
                    reply.put("error", String.valueOf(cause));
                }
                send(to, reply);
            }
            throw new RuntimeException("python3 ended before " + value + "." + key + " returned");
        } catch (IOException | JSONException failed) {
            throw new RuntimeException(failed);
        } finally {
            if (process != null) process.destroy();
        }
    }

    private static void send(Writer to, JSONObject message) throws IOException {
        to.write(message + "\n");
        to.flush();
    }

    private static Object invoke(Object target, String name, JSONArray values, List<Object> objects)
            throws ReflectiveOperationException, JSONException {
        Object[] args = new Object[values.length()];
        for (int index = 0; index < args.length; index++) args[index] = decode(values.get(index), objects);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
                return method.invoke(target, args);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    private static Object encode(Object value, List<Object> objects) throws JSONException {
        if (value == null) return JSONObject.NULL;
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        objects.add(value);
        return new JSONObject().put("proxy", objects.size() - 1);
    }

    private static Object decode(Object value, List<Object> objects) throws JSONException {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) return objects.get(((JSONObject) value).getInt("proxy"));
        return value;
    }
}
