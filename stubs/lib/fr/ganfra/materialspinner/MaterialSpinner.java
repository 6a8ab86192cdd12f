/*
 * Stand-in for the MaterialSpinner library, which no registry here serves. It holds only the
 * members the app calls: a Spinner whose position 0 is a hint row (android:prompt), whose
 * OnItemSelectedListener gets the position less one, and whose setError shows the message in
 * that hint row.
 */
package fr.ganfra.materialspinner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class MaterialSpinner extends Spinner {
    private CharSequence error;
    private HintAdapter hintAdapter;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        hintAdapter = new HintAdapter(adapter);
        super.setAdapter(hintAdapter);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, position - 1, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    /**
     * In this stub, setError writes the message in red into the hint row at position 0.
     * MaterialSpinner itself draws the error text below the spinner's underline.
     */
    public void setError(CharSequence error) {
        this.error = error;
        if (hintAdapter != null) hintAdapter.notifyDataSetChanged();
    }

    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter items;

        HintAdapter(SpinnerAdapter items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? getPrompt() : items.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(parent) : items.getView(position - 1, null, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(parent) : items.getDropDownView(position - 1, null, parent);
        }

        private View hintView(ViewGroup parent) {
            TextView hint = new TextView(parent.getContext());
            hint.setPadding(16, 16, 16, 16);
            hint.setText(error != null ? error : getPrompt());
            hint.setTextColor(error != null ? Color.RED : Color.GRAY);
            return hint;
        }
    }
}
