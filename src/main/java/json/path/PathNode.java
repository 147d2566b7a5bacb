/*
 * Represents one step of a JSON path as the root, an array element or an object member, chosen by
 * the integer kind, with an index and a key that subclasses supply. toString renders the root as
 * "/", an array step as "[n]" using the clamped index, and any other kind as braces around the
 * quoted key.
 */
package json.path;

import org.json.JSONObject;

/**
 * 表示一个 JSON 路径节点.
 *
 */
public abstract class PathNode {

    /**
     * 该节点的类型: 0 根, 1 数组, 2 对象.
     */
    protected int kind;

    /**
     * 该节点的索引.
     */
    protected int index;

    protected PathNode() { 
    }

    /**
     * 获取索引。索引为负数时返回0
     */
    public final int getIndex() {
        return index < 0 ? 0 : index;
    }

    /**
     * 获取从1开始的索引.
     */
    public final int getDisplayIndex() {
        // Unlike getIndex this does not clamp, so index 0 gives 1 but index -1 gives 0 and -5
        // gives -4.
        return index + 1;
    }

    /**
     * 获取字段名称.
     */
    public abstract String getKey();

    /**
     * 是否是数组.
     */
    public final boolean isArray() {
        return kind == 1;
    }

    /**
     * 是否是对象.
     */
    public final boolean isObject() {
        return kind == 2;
    }

    /**
     * 是否是根JSON.
     */
    public final boolean isRoot() {
        return kind == 0;
    }

    /**
     * 获取类型描述.
     */
    public String getKindName() {
        switch (kind) {
            case 1:
                return "Array";
            case 2:
                return "Object";
            case 0:
                return "root";
        }
        // Any kind other than 0, 1 or 2 yields "?".
        return "?";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        switch (kind) {
            case 0:
                sb.append("/");
                break;
            case 1:
                sb.append('[');
                sb.append(getIndex());
                sb.append(']');
                break;
            case 2:
            // Kinds outside 0 and 1 share the object rendering, so an unknown kind still prints as
            // braces.
            default:
                sb.append('{');
                String key = getKey();
                if (key != null) {
                    // JSONObject.quote wraps the key in double quotes and escapes it, so the key
                    // a"b renders as {"a\"b"}.
                    sb.append(JSONObject.quote(key));
                } else
                    sb.append('?');
                sb.append('}');
                break;
        }
        return sb.toString();
    }
}
