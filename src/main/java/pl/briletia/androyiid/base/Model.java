package pl.briletia.androyiid.base;

import android.database.Cursor;

import pl.briletia.androyiid.base.annotation.Column;

/**
 * Base of every model: a row of the model's table, identified by its Id.
 */
public abstract class Model {
    /**
     * Row id; null until the model is saved.
     */
    @Column(name = "Id")
    protected Long mId = null;

    protected TableInfo mTableInfo;

    /**
     * Needs no database, so models may be created before AndroYiid.initialize().
     */
    public Model() {
        mTableInfo = Cache.getTableInfo(getClass());
    }

    public Long getId() {
        return mId;
    }

    /**
     * Inserts or updates the row.
     *
     * @return whether the row was written
     */
    public abstract boolean save();

    /**
     * Deletes the row with this model's Id and drops the model from the entity cache.
     *
     * @return whether a row was deleted
     */
    public boolean delete() {
        int deleted = Cache.openDatabase().delete("`" + mTableInfo.getTableName() + "`", "Id = ?",
                new String[] { String.valueOf(mId) });
        Cache.removeEntity(this);
        return deleted > 0;
    }

    /**
     * Sets the model's fields from the current row of the cursor.
     */
    public abstract void loadFromCursor(Class<? extends Model> type, Cursor cursor);
}
