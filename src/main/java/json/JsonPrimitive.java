package json;

import app.adapter.LazyNumber;
import app.util.ByteUtil;
import java.math.BigInteger;

/** A JSON primitive: String, number, boolean, or null. */
public final class JsonPrimitive extends SystemClockState {
    public Object value;

    /** We only accept types that we know. */
    public static final Class<?>[] PRIMITIVE_TYPES = {
        int.class, long.class, short.class, float.class, double.class, byte.class, boolean.class, char.class,
        Integer.class, Long.class, Short.class, Float.class, Double.class, Byte.class, Boolean.class, Character.class
    };

    /**
     * Accepts Character (stored as a String), any Number, String, or a listed primitive or wrapper
     * type. Anything else fails checkArgument, and null throws at getClass().
     */
    public void setValue(Object value) {
        if (value instanceof Character) {
            // convert characters to strings since in JSON, characters are represented as a single
            // character string
            char c = (Character) value;
            // For example, 'a' is stored as "a".
            value = Character.toString(c);
        } else {
            boolean accepted = value instanceof Number || value instanceof String;
            if (!accepted) {
                // otherwise accept only the known primitive and wrapper types
                Class<?> type = value.getClass();
                for (Class<?> primitiveType : PRIMITIVE_TYPES) {
                    if (primitiveType.isAssignableFrom(type)) {
                        accepted = true;
                        break;
                    }
                }
            }
            ByteUtil.checkArgument(accepted);
        }
        this.value = value;
    }

    public JsonPrimitive( Boolean bool ) { setValue(bool); }
    public JsonPrimitive( Number number ) { setValue(number); }
    public JsonPrimitive( String string ) { setValue(string); }

    /** Returns true if the type is integral */
    public static boolean isIntegral(JsonPrimitive primitive) {
        Object v = primitive.value;
        if (v instanceof Number) {
            Number n = (Number) v;
            // BigInteger counts as integral. Other Number types, such as LazyNumber from strings,
            // do not and take the double path in equals and hashCode.
            return n instanceof BigInteger || n instanceof Long || n instanceof Integer || n instanceof Short
                    || n instanceof Byte;
        }
        return false;
    }

    public String getAsString() {
        if (value instanceof Number) {
            return getAsNumber().toString();
        }
        // A null value returns null, since casting null succeeds.
        return value instanceof Boolean ? ((Boolean) value).toString() : (String) value;
    }

    /**
     * Any non-Boolean value is true only if its string form equals "true", ignoring case.
     */
    public boolean getAsBoolean() {
        if (value instanceof Boolean) return (Boolean) value;
        // Treat everything else like a string
        return Boolean.parseBoolean(getAsString());
    }

    /**
     * Values that are neither String nor Number, such as Boolean, fail the cast with
     * ClassCastException.
     */
    public Number getAsNumber() {
        // Strings are wrapped in a lazily parsed number
        return value instanceof String ? new LazyNumber((String) value) 
            : (Number) value;}

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || JsonPrimitive.class != obj.getClass()) return false;
        JsonPrimitive other = (JsonPrimitive) obj;
        if (value == null) return other.value == null;

        // Integral values compare by long, so Integer 5 equals Long 5. BigInteger outside the long
        // range compares by its low 64 bits.
        if (isIntegral(this) && isIntegral(other)) { // If both are integral, we compare longValue()s
            return getAsNumber().longValue() == other.getAsNumber().longValue();
        }
        if (value instanceof Number && other.value instanceof Number) {
            double a = getAsNumber().doubleValue();
            double b = other.getAsNumber().doubleValue();
            // NaN is treated as equal to NaN so that equals stays reflexive.
            return a == b || Double.isNaN(a) && Double.isNaN(b);
        }
        return value.equals(other.value);
    }

    @Override public int hashCode() {
        // Integral values hash by the double bits of their long value and other numbers by double
        // bits, so numbers that equals treats as equal across its two paths share a hash.
        if (value == null) return 31;
        long value;
        if (isIntegral(this)) {
            value = Double.doubleToLongBits((double) getAsNumber().longValue());
        } else {
            if (this.value instanceof Number == false) return this.value.hashCode();
            value = Double.doubleToLongBits(getAsNumber().doubleValue());
        }
        // Folds 64 bits into 32, the same mix Long.hashCode uses.
        return (int) (value ^ (value >>> 32));
    }
}
