/* Stand-in for the host platform's kd.bos.algo: the ordered columns of a data set. */
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Field not found: " + name);
    }

    public String[] getFieldNames() {
        String[] s = new String[fields.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = fields[i].getName();
        }
        return s;
    }
}
