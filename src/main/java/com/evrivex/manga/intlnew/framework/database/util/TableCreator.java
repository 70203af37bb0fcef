/*
 * Turns the mapping annotations into CREATE TABLE and CREATE INDEX statements run on the given
 * database. createTables walks each class and gets its Column fields from columnFields, which puts
 * the direct superclass's fields ahead of the class's own and sorts them by Column order. It
 * writes one column definition per field and gathers the Alias columns for the index. Both
 * statements use IF NOT EXISTS, so running it again on an existing database changes nothing.
 */
package com.evrivex.manga.intlnew.framework.database.util;

import android.database.sqlite.SQLiteDatabase;

import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Alias;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Column;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Table;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the tables of the entity classes from their mapping annotations, the way BaseDao reads
 * and writes them: the Table name is the table, every Column field of the class and of its direct
 * superclass is a column, the Column field that is also Transient is the auto-increment id, and
 * the Alias fields make up the index named table + "_index".
 */
public class TableCreator {

    /**
     * Creates each annotated class's table and index unless they exist already. A Column
     * defaultValue, when given, is the column's SQL type; otherwise the type follows the field.
     */
    public static void createTables(SQLiteDatabase db, Class<?>[] classes) {
        for (Class<?> clazz : classes) {
            if (!clazz.isAnnotationPresent(Table.class)) {
                // Classes without Table are skipped, so the array may hold other classes.
                continue;
            }
            String tableName = clazz.getAnnotation(Table.class).name();
            List<Field> fields = columnFields(clazz);
            // An existing table is left as it is, so a Column added to an entity later does not
            // reach that table through this method.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
            StringBuilder index = new StringBuilder();
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                Column column = field.getAnnotation(Column.class);
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(column.name()).append(' ');
                // Transient takes precedence over defaultValue and over the field's type.
                if (field.isAnnotationPresent(Transient.class)) {
                    sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
                } else if (column.defaultValue().length() > 0) {
                    sql.append(column.defaultValue());
                } else {
                    sql.append(sqlType(field.getType()));
                }
                if (field.isAnnotationPresent(Alias.class)) {
                    // Example: in UserInfoEntity only email has Alias, which gives CREATE INDEX IF
                    // NOT EXISTS TBL_USER_INFO_index ON TBL_USER_INFO (email).
                    index.append(index.length() > 0 ? ", " : "").append(column.name());
                }
            }
            sql.append(')');
            db.execSQL(sql.toString());
            if (index.length() > 0) {
                db.execSQL("CREATE INDEX IF NOT EXISTS " + tableName + "_index ON " + tableName + " (" + index + ")");
            }
        }
    }

    /**
     * The superclass's fields first, then the class's own; static fields are left out.
     */
    public static List<Field> mergeFields(Field[] fields, Field[] superFields) {
        List<Field> merged = new ArrayList<Field>();
        for (Field field : superFields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                merged.add(field);
            }
        }
        for (Field field : fields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                merged.add(field);
            }
        }
        return merged;
    }

    /**
     * The Column fields in Column order; fields of the same order keep their declared order.
     */
    private static List<Field> columnFields(Class<?> clazz) {
        List<Field> columns = new ArrayList<Field>();
        // Only the direct superclass's fields are added to the class's own; fields further up the
        // hierarchy are not columns.
        for (Field field : mergeFields(clazz.getDeclaredFields(), clazz.getSuperclass().getDeclaredFields())) {
            if (field.isAnnotationPresent(Column.class)) {
                columns.add(field);
            }
        }
        // Collections.sort is stable, which keeps fields of equal order in the sequence
        // mergeFields gave.
        Collections.sort(columns, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getAnnotation(Column.class).order() - b.getAnnotation(Column.class).order();
            }
        });
        return columns;
    }

    /**
     * Integral and floating types map to INTEGER and REAL; boolean, byte, char, String and any
     * other type fall through to TEXT.
     */
    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class) {
            return "INTEGER";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        } else if (type == Blob.class) {
            return "BLOB";
        }
        return "TEXT";
    }
}
