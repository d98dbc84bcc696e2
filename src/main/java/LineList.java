import java.util.Vector;

/**
 * The list the canvas keeps its lines, script commands, roles and variables in. A script
 * command is a list of its tokens as text, the opcode first.
 */
public final class LineList {
    private Vector items;

    public LineList() {
        this.items = new Vector();
    }

    public LineList(int capacity) {
        this.items = new Vector(capacity);
    }

    public final void add(Object item) {
        this.items.addElement(item);
    }

    public final void add(Object item, int index) {
        this.items.insertElementAt(item, index);
    }

    public final Object get(int index) {
        return this.items.elementAt(index);
    }

    public final void remove(int index) {
        this.items.removeElementAt(index);
    }

    public final int size() {
        return this.items.size();
    }

    public final boolean isEmpty() {
        return this.items.isEmpty();
    }

    public final void clear() {
        this.items.removeAllElements();
    }

    public final LineList copy() {
        LineList list = new LineList(this.items.size());
        for (int i = 0; i < this.items.size(); i++) {
            list.add(this.items.elementAt(i));
        }
        return list;
    }

    public final void copyInto(Object[] array) {
        this.items.copyInto(array);
    }

    /**
     * A token past the end of the command reads as "".
     */
    public final String getString(int index) {
        return index < this.items.size() ? ((String) this.items.elementAt(index)).trim() : "";
    }

    public final int getInt(int index) {
        return Integer.parseInt(this.getString(index));
    }

    public final boolean getBoolean(int index) {
        return "true".equals(this.getString(index));
    }
}
