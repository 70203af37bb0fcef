/*
 * Generic SQLite access for entity classes mapped by annotations. The constructor reads the entity
 * type from the subclass's generic parameter, the table name from its Table annotation, and the
 * column fields from the entity and its direct superclass. Writes turn Column fields into
 * ContentValues, and reads build new entity instances from cursor columns by field type. Each
 * database call opens the database from the helper and closes it before returning. The database
 * methods catch exceptions and log or ignore them, returning an empty list, -1 or 0 instead of
 * throwing.
 */
package com.evrivex.manga.intlnew.framework.database.dao.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Column;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Table;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Transient;
import com.evrivex.manga.intlnew.framework.database.util.TableCreator;
import com.evrivex.manga.intlnew.framework.database.dao.Dao;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class BaseDao<T> implements Dao<T> {

	protected SQLiteOpenHelper dbHelper;
	private Class<T> entityClass;
	private String tableName;
	private List<Field> fields;
	/**
	 * Key column for the by-id methods, taken from the first field marked Transient.
	 */
	private String idColumn;

	@SuppressWarnings("rawtypes")
	public BaseDao(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
		Type type = this.getClass().getGenericSuperclass();
		// Works only when a subclass fixes the type argument directly, as SearchHistoryDao does
		// with SearchHistoryEntity. Constructing BaseDao itself or through a still-generic
		// subclass fails this cast.
		entityClass = (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
		// Without a Table annotation, tableName stays null.
		if (entityClass.isAnnotationPresent(Table.class)) {
			Table table = entityClass.getAnnotation(Table.class);
			this.tableName = table.name();
		}
        // fill pk name, etc id
        fields = TableCreator.mergeFields(entityClass.getDeclaredFields(), entityClass.getSuperclass().getDeclaredFields());
        for (Field field : fields) {
            if (field.isAnnotationPresent(Transient.class)) {
                // The key field must also carry Column; its column name becomes idColumn.
                idColumn = field.getAnnotation(Column.class).name();
                break;
            }
        }
    }
	
	public int insert(T entity) {
		return (int) insertRow(entity);
	}

	public long insertRow(T entity) {
		long result = 0;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			// Null fields are left out, so SQLite applies column defaults for them.
			fillValues(entity, cv, "");
			db.beginTransaction();
			// db.insert returns the row id, or -1 on failure; an exception instead leaves result
			// at 0.
			result = db.insert(tableName, null, cv);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}

	public void deleteAll() {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete(tableName, null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Runs outside a transaction and ignores any exception, so a failed delete gives no signal.
	 */
	public void deleteById(int id) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			String where = idColumn + " = ?";
			String[] whereValue = { Integer.toString(id) };
			db.delete(tableName, where, whereValue);
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void deleteWhere(String key, String[] keyArgs) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.delete(tableName, key, keyArgs);
		} catch (Exception e) { } finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void deleteByIds(Integer... ids) {
		SQLiteDatabase db = null;
		try {
			// Builds one placeholder per id, e.g. three ids give "?,?,?". An empty call does
			// nothing and never opens the database.
			if (ids.length > 0) {
				StringBuffer idStr = new StringBuffer();
				for (int i = 0; i < ids.length; i++) {
					idStr.append('?').append(',');
				}
				// Drops the trailing comma left by the loop.
				idStr.deleteCharAt(idStr.length() - 1);
				db = dbHelper.getWritableDatabase();
				db.execSQL("delete from " + tableName + " where " + idColumn + " in (" + idStr + ")", (Object[]) ids);
			}
		} catch (Exception e) { } finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public int update(T entity) {
		int result = -1;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			// The entity's key field must be non-null. Otherwise cv.get(idColumn) is null,
			// toString throws, and -1 is returned.
			fillValues(entity, cv, "update");
			String where = idColumn + " = ?";
			String[] whereValue = {cv.get(idColumn).toString()};
			// Null fields are absent from cv, so update leaves those columns as they were.
			result = db.update(tableName, cv, where , whereValue);
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}
	

	public List<T> findAll() {
		List<T> list = null;
		list = query(null, null, null, null, null, null, null);
		return list;
	}

	@Override
	public List<T> query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		List<T> list = new ArrayList<T>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getReadableDatabase();
			c = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			// If mapping fails partway, the rows built so far are returned after the error is
			// logged.
			fillList(list, c);
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return list;
	}

	public void execSql(String sql, Object... args) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			// A null args array selects the overload without bind arguments.
			if (args == null) {
				db.execSQL(sql);
			} else {
				db.execSQL(sql, args);
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	public List<T> findByKey(Object key) {
		List<T> list = new ArrayList<T>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getReadableDatabase();
			// The key is bound as a string, and rows come back in descending key order.
			String sql = "select * from " + tableName + " where " + idColumn + "=? order by " + idColumn + " desc";
			c = db.rawQuery(sql, new String[] { String.valueOf(key) });
			fillList(list, c);
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * Requires the entity to have an accessible no-argument constructor. Each Column field is
	 * filled by its Java type from the column of the same name. Columns missing from the cursor,
	 * and types not listed, leave the field at its default.
	 */
	private void fillList(List<T> list, Cursor c) throws IllegalAccessException, InstantiationException {
		while (c.moveToNext()) {
            T obj = entityClass.newInstance();
            for (Field field : fields) {
                if (field.isAnnotationPresent(Column.class)) {
                    Column column = field.getAnnotation(Column.class);
                    field.setAccessible(true);
                    Class<?> clazz = field.getType();
                    int colIndex = c.getColumnIndex(column.name());
                    if (colIndex >= 0) {
                        if ((int.class == clazz) || (Integer.class == clazz)) {
                            field.set(obj, c.getInt(colIndex));
                        } else if (String.class == clazz) {
                            field.set(obj, c.getString(colIndex));
                        } else if ((long.class == clazz) || (Long.class == clazz)) {
                            field.set(obj, c.getLong(colIndex));
                        } else if ((float.class == clazz) || (Float.class == clazz)) {
                            field.set(obj, c.getFloat(colIndex));
                        } else if ((short.class == clazz) || (Short.class == clazz)) {
                            field.set(obj, c.getShort(colIndex));
                        } else if ((double.class == clazz) || (Double.class == clazz)) {
                            field.set(obj, c.getDouble(colIndex));
                        } else if (Blob.class == clazz) {
                            field.set(obj, c.getBlob(colIndex));
                        } else if (char.class == clazz) {
                            String temp = c.getString(colIndex);
                            if (temp != null && temp.length() > 0) {
                                field.set(obj, temp.charAt(0));
                            }
                        }
                    }
                }
            }
			list.add(obj);
		}
	}

	/**
	 * Copies each non-null Column field into values under its column name.
	 */
	private void fillValues(T entity, ContentValues values, String operate) throws IllegalAccessException {
        for (Field field : fields) {
            if (field.isAnnotationPresent(Column.class)) {
                Column column = field.getAnnotation(Column.class);
                field.setAccessible(true);
                Object value = field.get(entity);
                if (value != null) {
                    String v = "";
                    if (!(value instanceof Date))
                        v = value.toString();
                    values.put(column.name(), v);
                }
            }
        }
		
	}

}
