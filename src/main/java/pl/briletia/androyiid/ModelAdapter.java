/*
 * Feeds database models to an Android list view, with a per-row enabled flag kept in a parallel
 * list that must stay the same length as the models. The constructor fills rows from the given
 * model's findAll(), or starts empty when the model is null, and setData replaces them with each
 * new row enabled. Each method that changes rows or flags calls notifyDataSetChanged so the view
 * redraws.
 */
package pl.briletia.androyiid;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * BaseAdapter wrapper for BaseDbModel from Yii/AndroYiid
 */
public abstract class ModelAdapter<T extends BaseDbModel<T>> extends BaseAdapter {

    protected final LayoutInflater mInflater;
    protected List<T> models;
    private BaseDbModel<T> model;
    private List<Boolean> enabledModels;

    public ModelAdapter(Context context, BaseDbModel<T> model) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.model = model;

        if (this.model != null) {
            this.models = this.model.findAll();
            // Each row starts enabled, as in setData(), so flags stay index-aligned.
            this.enabledModels = new ArrayList<Boolean>(Collections.nCopies(models.size(), true));
        } else {
            this.models = new ArrayList<T>();
            this.enabledModels = new ArrayList<Boolean>();
        }
    }

    public void setAllItemsEnabled(boolean areEnabled) {
        // Rebuilds one flag per current model, which also realigns the flags if models was changed
        // directly.
        enabledModels.clear();

        for (int i = 0; i < models.size(); i++) {
            enabledModels.add(areEnabled);
        }

        notifyDataSetChanged();
    }

    public void setItemEnabled(int position, boolean isEnabled) {
        // Positions at or past the end are ignored, with no notification.
        if (position < models.size()) {
            enabledModels.set(position, isEnabled);

            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Throws for a position with no flag, so flags must cover every row.
        return enabledModels.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public int getCount() {
        return models == null ? 0 : models.size();
    }

    public T getItem(int position) {
        return models == null ? null : models.get(position);
    }

    public int getObjectPosition(T object) {
        // Finds the model by equals() and returns -1 when it is absent.
        return models.indexOf(object);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // -1 stands for a position out of range or a null model; a null models list gives 0.
        long l = -1;
        if (models == null) {
            l = 0;
        } else {
            try {
                T m = models.get(position);
                if (m != null) {
                    l = m.getId();
                }
            } catch (IndexOutOfBoundsException e) {
            }
        }

        return l;
    }

    public void clear() {
        models.clear();
        enabledModels.clear();

        notifyDataSetChanged();
    }

    public void setData(List<? extends BaseDbModel<?>> data) {
        clear();

        if (data != null) {
            for (BaseDbModel<?> item : data) {

                ((List<BaseDbModel<?>>) (List<?>) models).add(item);
                enabledModels.add(true);
            }
        } else {
            models.clear();
            enabledModels.clear();
        }

        notifyDataSetChanged();
    }
}
