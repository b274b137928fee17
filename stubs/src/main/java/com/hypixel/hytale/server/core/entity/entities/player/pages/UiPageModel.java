// Stand-in for the Hytale server: what a client makes of a custom page's UI commands.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.server.core.asset.AssetLoader;
import com.hypixel.hytale.server.core.ui.UiDocument;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * The element tree of an open page, built from the layouts its commands append (see
 * {@link AssetLoader#layout}). A selector is a space-separated path of {@code #Id} steps, each found
 * anywhere below the previous one (the first anywhere in the page); {@code [n]} after a step is the
 * step's n-th child, e.g. {@code #Slot[0]} is the first element appended into {@code #Slot}. The last
 * step may end in {@code .Property}. A command or binding whose document or element is missing is
 * refused with the reason, as a client refuses such a page.
 */
final class UiPageModel {

    /** The properties whose element types the stand-in knows; other properties are not checked. */
    private static final Map<String, Set<String>> PROPERTY_TYPES = Map.of(
            "Text", Set.of("Label", "TextButton", "Button", "TextField"),
            "TextSpans", Set.of("Label", "TextButton"),
            "Value", Set.of("TextField", "CompactTextField", "NumberField", "CheckBox", "Slider"),
            "AssetPath", Set.of("AssetImage"));
    private static final Set<String> KNOWN_TYPES = Set.of("Group", "Label", "TextButton", "Button", "TextField",
            "CompactTextField", "NumberField", "CheckBox", "Slider", "AssetImage");
    private static final Pattern STEP = Pattern.compile("#([A-Za-z0-9_]+)((?:\\[\\d+])*)(?:\\.([A-Za-z]+))?");
    private static final Pattern INDEX = Pattern.compile("\\[(\\d+)]");

    private static final class Node {
        final String type;
        @Nullable
        final String id;
        final List<Node> children = new ArrayList<>();

        Node(String type, @Nullable String id) {
            this.type = type;
            this.id = id;
        }

        Node copy() {
            Node c = new Node(type, id);
            for (Node child : children) c.children.add(child.copy());
            return c;
        }

        static Node of(UiDocument.Element element) {
            Node n = new Node(element.type(), element.id());
            for (UiDocument.Element child : element.children()) n.children.add(of(child));
            return n;
        }
    }

    /** Thrown with the reason a command or binding is refused. */
    private static final class Refused extends Exception {
        Refused(String reason) {
            super(reason, null, false, false);
        }
    }

    private final Node root;

    UiPageModel() {
        this(new Node("Page", null));
    }

    private UiPageModel(Node root) {
        this.root = root;
    }

    UiPageModel copy() {
        return new UiPageModel(root.copy());
    }

    /** Applies the commands, then checks the bindings; returns why the client refuses them, or null. */
    @Nullable
    String apply(UICommandBuilder commands, UIEventBuilder events) {
        try {
            for (UICommandBuilder.Command command : commands.getCommands()) {
                switch (command.type()) {
                    case APPEND -> {
                        String path = String.valueOf(command.value());
                        UiDocument document = AssetLoader.layout(path);
                        if (document == null) throw new Refused(path + " is not in the asset pack");
                        Node target = command.selector() == null ? root : element(command.selector(), false);
                        for (UiDocument.Element element : document.getRoots()) target.children.add(Node.of(element));
                    }
                    case SET -> element(command.selector(), true);
                    case CLEAR -> element(command.selector(), false).children.clear();
                }
            }
            for (UIEventBuilder.Binding binding : events.getBindings()) {
                element(binding.selector(), false);
                for (Map.Entry<String, String> entry : binding.data().getData().entrySet()) {
                    // An "@Key" is filled by the client from the element property its value names.
                    if (entry.getKey().startsWith("@")) element(entry.getValue(), true);
                }
            }
            return null;
        } catch (Refused refused) {
            return refused.getMessage();
        }
    }

    /** The element a selector names; {@code property} says whether it must end in a .Property. */
    private Node element(@Nullable String selector, boolean property) throws Refused {
        if (selector == null || selector.isBlank()) throw new Refused("empty selector");
        String[] steps = selector.trim().split("\\s+");
        Node current = root;
        String prefix = "";
        for (int s = 0; s < steps.length; s++) {
            Matcher m = STEP.matcher(steps[s]);
            boolean last = s == steps.length - 1;
            if (!m.matches() || (m.group(3) != null && !last)) throw new Refused("bad selector " + selector);
            if (last && property != (m.group(3) != null)) {
                throw new Refused(selector + (property ? " names no property" : " names a property, not an element"));
            }
            Node found = find(current, m.group(1));
            String here = prefix + "#" + m.group(1);
            if (found == null) {
                throw new Refused(here + (s == 0 ? " is in no appended layout" : " is not inside " + prefix.trim()));
            }
            Matcher index = INDEX.matcher(m.group(2));
            while (index.find()) {
                int i = Integer.parseInt(index.group(1));
                if (i >= found.children.size()) throw new Refused(here + " has no child [" + i + "]");
                found = found.children.get(i);
                here += "[" + i + "]";
            }
            String prop = m.group(3);
            if (prop != null && PROPERTY_TYPES.containsKey(prop) && KNOWN_TYPES.contains(found.type)
                    && !PROPERTY_TYPES.get(prop).contains(found.type)) {
                throw new Refused(here + " is a " + found.type + ", which has no ." + prop);
            }
            current = found;
            prefix = here + " ";
        }
        return current;
    }

    /** The first element with this id below {@code under}, depth first. */
    @Nullable
    private static Node find(Node under, String id) {
        for (Node child : under.children) {
            if (id.equals(child.id)) return child;
            Node deeper = find(child, id);
            if (deeper != null) return deeper;
        }
        return null;
    }
}
