package com.sysaren.linkme.lib.biswifi.module.model.decision.tree.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Walks a binary decision tree written in Graphviz DOT, as a tree learner exports it. A split
 * node's label starts with "feature <= threshold"; its first edge is taken when that holds, its
 * second otherwise. A leaf's label holds "class = N", or else "value = [..]", whose largest entry
 * gives the class by index. The first node is the root.
 */
public class TreeDecisionEngine {
    private static final Pattern NODE = Pattern.compile("^\\s*(\\d+)\\s*\\[label=\"([^\"]*)\"");
    private static final Pattern EDGE = Pattern.compile("^\\s*(\\d+)\\s*->\\s*(\\d+)");
    private static final Pattern SPLIT = Pattern.compile("^\\s*(\\w+)\\s*<=\\s*(-?[\\d.]+(?:[eE]-?\\d+)?)");
    private static final Pattern CLASS = Pattern.compile("class\\s*=\\s*(-?\\d+)");
    private static final Pattern VALUE = Pattern.compile("value\\s*=\\s*\\[([^\\]]*)\\]");

    private static final TreeDecisionEngine INSTANCE = new TreeDecisionEngine();

    private volatile Node root;

    public static TreeDecisionEngine getInstance() {
        return INSTANCE;
    }

    private static class Node {
        String feature;
        double threshold;
        int label;
        final List<Node> children = new ArrayList<>();
    }

    /**
     * Reads and checks a whole model, then puts it in place of the current one; on any error the
     * current one stays. The reader is closed.
     */
    public void load(Reader reader) throws IOException {
        Map<String, Node> nodes = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(reader)) {
            String line;
            while ((line = in.readLine()) != null) {
                Matcher edge = EDGE.matcher(line);
                Matcher node = NODE.matcher(line);
                if (edge.find()) {
                    Node from = nodes.get(edge.group(1));
                    Node to = nodes.get(edge.group(2));
                    if (from == null || to == null) {
                        throw new IOException("edge before its nodes: " + line);
                    }
                    from.children.add(to);
                } else if (node.find()) {
                    nodes.put(node.group(1), parseLabel(node.group(2)));
                }
            }
        }
        if (nodes.isEmpty()) {
            throw new IOException("no nodes");
        }
        for (Node n : nodes.values()) {
            if (n.feature != null && n.children.size() != 2) {
                throw new IOException("split without two branches");
            }
        }
        root = nodes.values().iterator().next();
    }

    private static Node parseLabel(String label) throws IOException {
        Node node = new Node();
        Matcher split = SPLIT.matcher(label);
        if (split.find()) {
            node.feature = split.group(1).toLowerCase();
            node.threshold = Double.parseDouble(split.group(2));
            if (!TreeSample.FEATURES.contains(node.feature)) {
                throw new IOException("unknown feature: " + node.feature);
            }
            return node;
        }
        Matcher cls = CLASS.matcher(label);
        Matcher value = VALUE.matcher(label);
        if (cls.find()) {
            node.label = Integer.parseInt(cls.group(1));
        } else if (value.find()) {
            String[] counts = value.group(1).split(",");
            for (int i = 1; i < counts.length; i++) {
                if (Double.parseDouble(counts[i].trim()) > Double.parseDouble(counts[node.label].trim())) {
                    node.label = i;
                }
            }
        } else {
            throw new IOException("leaf without class: " + label);
        }
        return node;
    }

    /**
     * The class of the leaf the sample reaches: 0 reject, 1 accept. Throws when no model is loaded.
     */
    public int evaluate(TreeSample sample) {
        Node node = root;
        if (node == null) {
            throw new IllegalStateException("no model loaded");
        }
        while (node.feature != null) {
            node = node.children.get(sample.feature(node.feature) <= node.threshold ? 0 : 1);
        }
        return node.label;
    }
}
