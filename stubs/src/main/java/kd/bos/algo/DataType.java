/* Stand-in for the host platform's kd.bos.algo: column data types (informational only). */
package kd.bos.algo;

public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, BooleanType, DateType, TimestampType, ObjectType
}
