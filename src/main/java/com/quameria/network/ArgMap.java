/*
 * Keeps key-value pairs in insertion order, duplicate keys included, and turns them into HTTP
 * request payloads: a multipart entity, form name-value pairs, or a URL query string. Each
 * conversion goes through forEachNonNull, so entries whose value fails TimiJava.isNotEmpty are
 * left out. toURL(String) builds on toURL() and only attaches a query when at least one entry
 * survives that filter.
 */
package com.quameria.network;

import com.quameria.java.TimiJava;
import com.quameria.utils.Encoder;

import java.io.File;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.fluent.Form;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;

public class ArgMap<K, V> {

    /**
     * A list rather than a map, so repeated keys are all kept and output follows the order of put
     * calls.
     */
    private final List<Map.Entry<K, V>> entries = new ArrayList<>();

    public ArgMap<K, V> put(K key, V value) {
        entries.add(new AbstractMap.SimpleImmutableEntry<>(key, value));
        return this;
    }

    public void forEach(BiConsumer<? super K, ? super V> consumer) {
        entries.forEach(entry -> consumer.accept(entry.getKey(), entry.getValue()));
    }

    private void forEachNonNull(BiConsumer<? super K, ? super V> consumer) {
        entries.forEach(entry -> {
            if (TimiJava.isNotEmpty(entry.getValue())) {
                consumer.accept(entry.getKey(), entry.getValue());
            }
        });
    }

    private boolean hasNonNullValue() {
        return entries.stream().anyMatch(entry -> TimiJava.isNotEmpty(entry.getValue()));
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }

    public List<Map.Entry<K, V>> entries() {
        // Read-only view over the live list, so later put or clear calls show through it.
        return Collections.unmodifiableList(entries);
    }

    public HttpEntity toEntity() {
        final var builder = MultipartEntityBuilder.create();
        // File and byte[] values become binary parts, an InputStream gets an octet-stream part
        // named by its key, and any other value is sent as text through toString.
        forEachNonNull((k, v) -> {
            String key = k.toString();
            switch (v) {
                case File file -> builder.addBinaryBody(key, file);
                case byte[] bytes -> builder.addBinaryBody(key, bytes);
                case InputStream stream ->
                    builder.addBinaryBody(key, stream, ContentType.APPLICATION_OCTET_STREAM, key);
                default -> builder.addTextBody(key, v.toString());
            }
        });
        return builder.build();
    }

    public List<NameValuePair> toNameValuePair() {
        final Form form = Form.form();
        forEachNonNull((k, v) -> form.add(k.toString(), v.toString()));
        return form.build();
    }

    public String toURL() {
        // Returning early keeps the trailing-ampersand removal below from running on an empty
        // builder.
        if (!hasNonNullValue()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Only values pass through Encoder.urlArg; keys are appended as they are, and every pair
        // ends with '&'.
        forEachNonNull((k, v) -> sb.append(k.toString()).append('=').append(Encoder.urlArg(v.toString())).append('&'));
        // Drops the last '&', e.g. pairs a=1 and b=2 give "a=1&b=2&", then "a=1&b=2".
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public String toURL(String url) {
        String query = toURL();
        if (query.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // With query "a=1", "h?x=1" gives "h?x=1&a=1", "h?" gives "h?a=1", and "h" without '?'
        // gives "h?a=1".
        if (url.contains("?")) {
            if (!url.endsWith("?") && !url.endsWith("&")) {
                sb.append('&');
            }
            sb.append(query);
            return sb.toString();
        } else {
            return url + "?" + query;
        }
    }

    public static <K, V> ArgMap<K, V> of(K key, V value) {
        return new ArgMap<K, V>().put(key, value);
    }

    public static <K, V> ArgMap<K, V> of(K key1, V value1, K key2, V value2) {
        return new ArgMap<K, V>().put(key1, value1).put(key2, value2);
    }

    public static <K, V> ArgMap<K, V> of(K key1, V value1, K key2, V value2, K key3, V value3) {
        return new ArgMap<K, V>().put(key1, value1).put(key2, value2).put(key3, value3);
    }
}
