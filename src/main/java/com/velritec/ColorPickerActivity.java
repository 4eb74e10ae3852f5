/*
 * Shows a fixed palette as a grid of square swatches and dims the swatch whose color equals the
 * one passed in. It finishes with the tapped color as the result. The adapter and the click
 * listener both index the same COLORS array by position, so the grid's order is the palette's
 * order.
 */
package com.velritec;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * A palette of colors. It is started with the current color in SELECTED_COLOR and returns the
 * chosen one under the same key with RESULT_OK.
 */
public class ColorPickerActivity extends MuzyActivity {
    public static final String SELECTED_COLOR = "com.velritec.ColorPickerActivity.selected_color";

    /**
     * Thirty opaque ARGB values, shown in this order.
     */
    private static final int[] COLORS = {
            Color.WHITE, 0xFFC0C0C0, 0xFF808080, 0xFF404040, Color.BLACK,
            0xFFFFCDD2, 0xFFF44336, 0xFFB71C1C, 0xFFFFE0B2, 0xFFFF9800,
            0xFFE65100, 0xFFFFF9C4, 0xFFFFEB3B, 0xFFF57F17, 0xFFC8E6C9,
            0xFF4CAF50, 0xFF1B5E20, 0xFFB2EBF2, 0xFF00BCD4, 0xFF006064,
            0xFFBBDEFB, 0xFF2196F3, 0xFF0D47A1, 0xFFE1BEE7, 0xFF9C27B0,
            0xFF4A148C, 0xFFF8BBD0, 0xFFE91E63, 0xFF880E4F, 0xFF795548,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);

        // White when the caller passed no color, so the white swatch is then the marked one.
        final int selectedColor = getIntent().getIntExtra(SELECTED_COLOR, Color.WHITE);
        // 48 density-independent pixels converted to physical pixels, e.g. 96 at density 2.0.
        final int swatchSize = (int) (48 * getResources().getDisplayMetrics().density);

        GridView grid = (GridView) findViewById(R.id.colorGrid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return COLORS.length;
            }

            @Override
            public Object getItem(int position) {
                return COLORS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled swatch keeps its layout size, but its color and alpha are set again
                // below because it may have shown another position.
                View swatch = convertView;
                if (swatch == null) {
                    swatch = new View(ColorPickerActivity.this);
                    swatch.setLayoutParams(new AbsListView.LayoutParams(swatchSize, swatchSize));
                }
                // The alpha test compares whole ARGB ints, so a current color that is not in the
                // palette leaves every swatch at full opacity.
                swatch.setBackgroundColor(COLORS[position]);
                // The current color is marked by a lighter swatch.
                swatch.setAlpha(COLORS[position] == selectedColor ? 0.5f : 1f);
                return swatch;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The result is the palette value at the tapped position, under the same key the
                // caller used.
                result.putExtra(SELECTED_COLOR, COLORS[position]);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
