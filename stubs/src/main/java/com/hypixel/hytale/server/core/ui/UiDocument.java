// Stand-in for the Hytale server: a .ui layout read just far enough to know its elements.
package com.hypixel.hytale.server.core.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The element trees of one .ui document: each element's type and {@code #Id}, nothing else. An
 * element is a statement that opens a brace, such as {@code Label #Name { Text: ""; }} or
 * {@code Group { ... }}; its id is the {@code #Word} just before the brace. Property values
 * (parenthesised objects, strings, colours) are skipped, and so are comments. An element declared
 * as the value of a named expression ({@code @Name = Group { ... };}) is a definition, not part of
 * the tree.
 */
public final class UiDocument {

    /** One element of a document. */
    public record Element(String type, @Nullable String id, List<Element> children) {
    }

    private final String path;
    private final List<Element> roots;

    private UiDocument(String path, List<Element> roots) {
        this.path = path;
        this.roots = Collections.unmodifiableList(roots);
    }

    /** The document's path relative to {@code Common/UI/Custom/}, e.g. {@code Pages/PlotWorldRow.ui}. */
    public String getPath() {
        return path;
    }

    /** The root elements, in document order. */
    public List<Element> getRoots() {
        return roots;
    }

    /** @throws IllegalArgumentException if the braces or strings don't close */
    public static UiDocument parse(String path, String text) {
        List<Element> roots = new ArrayList<>();
        Deque<List<Element>> open = new ArrayDeque<>();   // child lists of the open elements
        Deque<Boolean> detached = new ArrayDeque<>();      // whether each open element is a definition
        List<String> words = new ArrayList<>();            // the words of the current statement
        boolean assignment = false;                        // the current statement holds '='
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
                while (i < n && text.charAt(i) != '\n') i++;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                if (end < 0) throw new IllegalArgumentException("unclosed comment");
                i = end + 2;
            } else if (c == '"') {
                i++;
                while (i < n && text.charAt(i) != '"') i += text.charAt(i) == '\\' ? 2 : 1;
                if (i >= n) throw new IllegalArgumentException("unclosed string");
                i++;
                words.add("\"\"");
            } else if (c == '{') {
                boolean definition = assignment || (!detached.isEmpty() && detached.peek());
                String type = words.isEmpty() ? "?" : words.get(0);
                String last = words.isEmpty() ? "" : words.get(words.size() - 1);
                String id = last.startsWith("#") && last.length() > 1 ? last.substring(1) : null;
                Element element = new Element(type, id, new ArrayList<>());
                if (!definition) (open.isEmpty() ? roots : open.peek()).add(element);
                open.push(element.children());
                detached.push(definition);
                words.clear();
                assignment = false;
                i++;
            } else if (c == '}') {
                if (open.isEmpty()) throw new IllegalArgumentException("unmatched '}'");
                open.pop();
                detached.pop();
                words.clear();
                assignment = false;
                i++;
            } else if (c == ';') {
                words.clear();
                assignment = false;
                i++;
            } else if (c == '=') {
                assignment = true;
                i++;
            } else if (Character.isWhitespace(c) || c == '(' || c == ')' || c == ':' || c == ',') {
                i++;
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(text.charAt(i)) && "{};=():,\"".indexOf(text.charAt(i)) < 0
                        && !text.startsWith("//", i) && !text.startsWith("/*", i)) {
                    i++;
                }
                words.add(text.substring(start, i));
            }
        }
        if (!open.isEmpty()) throw new IllegalArgumentException("unclosed '{'");
        return new UiDocument(path, roots);
    }
}
