/* Stand-in for the host platform's sharding filter type: the comparison a sharding condition applies. */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    equals("="), not_equals("!="), greater(">"), greater_equals(">="), less("<"), less_equals("<="), in(" in ");

    private final String cp;

    FilterType(String cp) {
        this.cp = cp;
    }

    public String getCP() {
        return cp;
    }
}
