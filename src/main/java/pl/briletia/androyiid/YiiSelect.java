/*
 * Renders the SELECT clause for a YiiFrom query. Once a model is attached through from, it
 * rewrites the column list so each model column is prefixed with the table alias and named
 * alias:column. The alias starts as the model's simple name, and YiiFrom may replace it just
 * before rendering. Without a model, columns are joined as given.
 */
package pl.briletia.androyiid;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.briletia.androyiid.base.Cache;
import pl.briletia.androyiid.base.Model;
import pl.briletia.androyiid.base.TableInfo;
import pl.briletia.androyiid.base.query.Select;

public class YiiSelect extends Select {

    protected String mAlias = null;
    /**
     * Starts with "*", so the constructors and select append after it; "*" expands to all model
     * columns once a model is attached.
     */
    protected List<String> mColumnsList = new ArrayList<String>() {{
        add("*");
    }};
    protected TableInfo mTableInfo = null;

    public YiiSelect() {
    }

    public YiiSelect(String... columns) {
        for (int i = 0; i < columns.length; i++) {
            mColumnsList.add(columns[i]);
        }
    }

    /**
     * Name and alias are quoted with backticks and single quotes, e.g. name id with alias pk gives
     * `id` AS 'pk'.
     */
    public YiiSelect(Column... columns) {
        for (int i = 0; i < columns.length; i++) {
            String columnName = "`" + columns[i].name + "` AS '" + columns[i].alias + "'";

            mColumnsList.add(columnName);
        }
    }

    public void setColumnsAlias(String alias) {
        mAlias = alias;
    }

    public YiiFrom from(Class<? extends Model> type) {
        // applyColumnAliases needs the table info, and toSql skips aliasing while it is null.
        mTableInfo = Cache.getTableInfo(type);
        mAlias = type.getSimpleName();
        return new YiiFrom(type, this);
    }


    protected void applyColumnAliases() {
        /**
         * Expands * to all model columns, then prefixes every plain model column
         * (one without a ".") with the table alias and aliases it as alias:column.
         */
        final HashMap<String, Boolean> columnsMap = new HashMap<String, Boolean>();
        // The model's column names, used to decide which plain entries count as model columns.
        for (Field field : mTableInfo.getFields()) {
            columnsMap.put(mTableInfo.getColumnName(field), true);
        }

        // Use all columns when none are given
        if (mColumnsList == null || mColumnsList.size() == 0) {
            mColumnsList = getAllModelColumns(true);
        }

        List<String> columnsList = new ArrayList<String>();

        // Replace * with all columns
        for (int i = 0; i < mColumnsList.size(); i++) {
            // Each "*" expands in place, so columns listed before or after it keep their position.
            if (mColumnsList.get(i).compareTo("*") == 0) {
                final List<String> modelColumns = getAllModelColumns(true);
                for (int j = 0; j < modelColumns.size(); j++) {
                    columnsList.add(modelColumns.get(j));
                }
            }
            else {
                columnsList.add(mColumnsList.get(i));
            }
        }
        mColumnsList = columnsList;

        List<String> aliasedColumns = new ArrayList<String>();

        // Aliased entries contain ".", so a second run copies them unchanged, and repeated toSql
        // calls keep the list stable.
        for (int i = 0; i < mColumnsList.size(); i++) {
            // Don't alias columns that contain .
            if (!mColumnsList.get(i).contains(".")) {

                // If columnsMap contains column, then do alias
                if (columnsMap.containsKey(mColumnsList.get(i))) {

                    // Prefix and alias column with table alias
                    final String aliasedColumn = "`" + mAlias + "`" + "." + "`" + mColumnsList.get(i) + "`" + " AS " + "'" + mAlias + ":" + mColumnsList.get(i) + "'";
                    // With alias Post and column title this gives `Post`.`title` AS 'Post:title'.
                    aliasedColumns.add(aliasedColumn);
                }
                else {
                    // Copy column because it should not be aliased
                    aliasedColumns.add(mColumnsList.get(i));
                }
            }
            else {
                // Copy column because it should not be aliased
                aliasedColumns.add(mColumnsList.get(i));
            }
        }

        mColumnsList = aliasedColumns;
    }


    /**
     * With aliasFields false, returns bare column names in field order.
     */
    protected List<String> getAllModelColumns(boolean aliasFields) {
        final List<String> columns = new ArrayList<String>();
        for (Field field : mTableInfo.getFields()) {
            String columnName = mTableInfo.getColumnName(field);
            if (aliasFields) {
                columnName = "`" + mAlias + "`" + "." + "`" + columnName + "`" + " AS " + "'" + mAlias + ":" + columnName + "'";
            }
            columns.add(columnName);
        }
        return columns;
    }


    public void select(String column) {
        mColumnsList.add(column);
    }

    @Override
    public String toSql() {
        StringBuilder sql = new StringBuilder();

        // Aliasing runs only after from has set the table info, and it replaces mColumnsList on
        // each call.
        if (mTableInfo != null) {
            applyColumnAliases();
        }

        sql.append("SELECT ");

        // DISTINCT takes precedence over ALL when both flags are set.
        if (mDistinct) {
            sql.append("DISTINCT ");
        }
        else if (mAll) {
            sql.append("ALL ");
        }

        if (mColumnsList != null && mColumnsList.size() > 0) {
            sql.append(TextUtils.join(", ", mColumnsList) + " ");
        }
        else {
            sql.append("* ");
        }

        return sql.toString();
    }
}
