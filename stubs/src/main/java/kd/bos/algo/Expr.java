/* Stand-in for the host platform's kd.bos.algo: parser and evaluator for the expression subset
   (fields, literals, null tests, comparisons, and/or/not, case, concat). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

final class Expr {
    private static final List<String> OPS = Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=");
    private final Function<Object[], Object> fn;
    final DataType type;
    private final int field;
    private String alias;

    private Expr(Function<Object[], Object> fn, DataType type, int field) {
        this.fn = fn;
        this.type = type;
        this.field = field;
    }

    private Expr(Function<Object[], Object> fn, DataType type) {
        this(fn, type, -1);
    }

    Object eval(Object[] r) {
        return fn.apply(r);
    }

    boolean test(Object[] r) {
        return Boolean.TRUE.equals(fn.apply(r));
    }

    Field out(String text, RowMeta m) {
        return alias == null && field >= 0 ? m.getFields()[field] : new Field(alias == null ? text.trim() : alias, type);
    }

    static Expr parse(String s, RowMeta m, boolean withAlias) {
        P p = new P(s, m);
        Expr e = p.or();
        String a = p.peek();
        if (withAlias && p.i == p.t.size() - 1 && (Character.isLetter(a.charAt(0)) || a.charAt(0) == '_')) {
            e.alias = a;
            p.i++;
        }
        if (p.i < p.t.size()) {
            throw new IllegalArgumentException("Unexpected '" + p.peek() + "' in: " + s);
        }
        return e;
    }

    static int cmp(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try {
                return Row.dec(a).compareTo(Row.dec(b));
            } catch (NumberFormatException e) {
            }
        }
        if (a instanceof Date x && b instanceof Date y) {
            return Long.compare(x.getTime(), y.getTime());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object neg(Object v) {
        if (v instanceof Long l) {
            return -l;
        }
        if (v instanceof Integer n) {
            return -n;
        }
        return v == null ? null : Row.dec(v).negate();
    }

    private static final class P {
        final List<String> t = new ArrayList<>();
        final RowMeta m;
        int i;

        P(String s, RowMeta m) {
            this.m = m;
            for (int j = 0, n = s.length(); j < n;) {
                char c = s.charAt(j);
                int k = j + 1;
                if (Character.isWhitespace(c)) {
                    j++;
                    continue;
                }
                if (c == '\'' || c == '"') {
                    while (k < n && s.charAt(k) != c) {
                        k++;
                    }
                    t.add(s.substring(j, k));
                    j = k + 1;
                    continue;
                }
                if (Character.isLetterOrDigit(c) || c == '_') {
                    while (k < n && (Character.isLetterOrDigit(s.charAt(k)) || s.charAt(k) == '_' || s.charAt(k) == '.')) {
                        k++;
                    }
                } else if (k < n && "<>!".indexOf(c) >= 0 && "=>".indexOf(s.charAt(k)) >= 0) {
                    k++;
                }
                t.add(s.substring(j, k));
                j = k;
            }
        }

        String peek() {
            return i < t.size() ? t.get(i) : " ";
        }

        boolean kw(String w) {
            if (peek().equalsIgnoreCase(w)) {
                i++;
                return true;
            }
            return false;
        }

        void need(String w) {
            if (!kw(w)) {
                throw new IllegalArgumentException("Expected '" + w + "' but found '" + peek() + "'");
            }
        }

        Expr or() {
            Expr a = and();
            while (kw("or")) {
                Expr l = a, r = and();
                a = new Expr(x -> l.test(x) || r.test(x), DataType.BooleanType);
            }
            return a;
        }

        Expr and() {
            Expr a = not();
            while (kw("and")) {
                Expr l = a, r = not();
                a = new Expr(x -> l.test(x) && r.test(x), DataType.BooleanType);
            }
            return a;
        }

        Expr not() {
            if (kw("not")) {
                Expr e = not();
                return new Expr(x -> !e.test(x), DataType.BooleanType);
            }
            Expr a = unary();
            if (kw("is")) {
                boolean n = kw("not");
                need("null");
                return new Expr(x -> (a.eval(x) == null) != n, DataType.BooleanType);
            }
            int k = OPS.indexOf(peek());
            if (k < 0) {
                return a;
            }
            i++;
            Expr b = unary();
            return new Expr(x -> {
                Object u = a.eval(x), v = b.eval(x);
                if (u == null || v == null) {
                    return false;
                }
                int c = cmp(u, v);
                return k == 0 ? c == 0 : k < 3 ? c != 0 : k == 3 ? c < 0 : k == 4 ? c > 0 : k == 5 ? c <= 0 : c >= 0;
            }, DataType.BooleanType);
        }

        Expr unary() {
            if (kw("-")) {
                Expr e = unary();
                return new Expr(x -> neg(e.eval(x)), e.type);
            }
            String s = peek();
            char c = s.charAt(0);
            i++;
            if (c == '\'' || c == '"') {
                String v = s.substring(1);
                return new Expr(x -> v, DataType.StringType);
            }
            if (Character.isDigit(c)) {
                boolean l = s.endsWith("L") || s.endsWith("l");
                Object v = l || s.indexOf('.') < 0 ? (Object) Long.valueOf(l ? s.substring(0, s.length() - 1) : s) : new java.math.BigDecimal(s);
                return new Expr(x -> v, v instanceof Long ? DataType.LongType : DataType.BigDecimalType);
            }
            if (s.equals("(")) {
                Expr e = or();
                need(")");
                return e;
            }
            if (s.equalsIgnoreCase("null")) {
                return new Expr(x -> null, DataType.ObjectType);
            }
            if (s.equalsIgnoreCase("case")) {
                List<Expr> w = new ArrayList<>();
                while (kw("when")) {
                    w.add(or());
                    need("then");
                    w.add(or());
                }
                Expr el = kw("else") ? or() : new Expr(x -> null, DataType.ObjectType);
                need("end");
                return new Expr(x -> {
                    for (int j = 0; j < w.size(); j += 2) {
                        if (w.get(j).test(x)) {
                            return w.get(j + 1).eval(x);
                        }
                    }
                    return el.eval(x);
                }, el.type);
            }
            if (kw("(")) {
                // Only concat is accepted as a function name in this stub, and any other name
                // followed by "(" throws; the platform's expression language accepts further
                // functions.
                if (!s.equalsIgnoreCase("concat")) {
                    throw new IllegalArgumentException("Unknown function: " + s);
                }
                List<Expr> a = new ArrayList<>();
                if (!kw(")")) {
                    do {
                        a.add(or());
                    } while (kw(","));
                    need(")");
                }
                return new Expr(x -> {
                    StringBuilder b = new StringBuilder();
                    for (Expr e : a) {
                        Object v = e.eval(x);
                        b.append(v == null ? "" : v);
                    }
                    return b.toString();
                }, DataType.StringType);
            }
            int f = m.getFieldIndex(s);
            return new Expr(x -> x[f], m.getFields()[f].getDataType(), f);
        }
    }
}
