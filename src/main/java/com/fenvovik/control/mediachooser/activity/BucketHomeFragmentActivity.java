/*
 * Builds its screen in code: a title bar with a 完成 button above a three-column grid of image
 * paths, then video paths, from MediaStore, each group newest first. Tapping a cell toggles its
 * path in the selection, capped by the application's rowNum less
 * MediaChooserConstants.SELECTED_MEDIA_COUNT. Tapping 完成 splits the selection into images and
 * videos, broadcasts each non-empty list under its own action with the extra "list", adds the
 * count to SELECTED_MEDIA_COUNT and finishes. Thumbnails are made as cells are drawn: a subsampled
 * bitmap for images and a mini thumbnail for videos.
 */
package com.fenvovik.control.mediachooser.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvovik.MyApplication;
import com.fenvovik.control.mediachooser.MediaChooserConstants;
import com.fenvovik.control.mediachooser.util.VideoThumbnail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Media chooser: lists the device's images and videos in a grid; the chosen ones, up to the
 * application's limit less what is already chosen, go back by broadcast when 完成 is tapped.
 */
public class BucketHomeFragmentActivity extends Activity {

    /**
     * Grid order is all image paths, then the video paths not already listed; a grid position is
     * an index into this list.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Marks which paths came from the video table; done() and the adapter use it to tell the two
     * kinds apart.
     */
    private final Set<String> videos = new HashSet<>();
    /**
     * Chosen paths in tap order; there are no duplicates, because toggle removes a path that is
     * already present.
     */
    private final List<String> selected = new ArrayList<>();
    private BaseAdapter adapter;
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        // Each cell is a third of the screen width and just as tall, so cells are square; a 1080
        // px screen gives 360. The same number is the decode target.
        cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF1E6FD9);
        int pad = (int) (8 * density);
        bar.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("选择图片/视频");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        bar.addView(done);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // Images are queried before videos, so a path found in both tables is listed once, as an
        // image.
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        adapter = new MediaAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(paths.get(position));
            }
        });
    }

    /** Adds the file paths of one MediaStore table, newest first. */
    private void query(Uri uri, boolean video) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Skips null paths and paths already listed; contains scans every path added so
                // far for each row.
                if (path != null && !paths.contains(path)) {
                    paths.add(path);
                    if (video) {
                        videos.add(path);
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void toggle(String path) {
        // Removing a path is always allowed, even when the cap has been reached.
        if (selected.contains(path)) {
            selected.remove(path);
        } else {
            // This is the room left for the report: rowNum 9 with 4 already chosen allows 5 here.
            // At zero or below, every new tap is refused and the toast says 0.
            int max = ((MyApplication) getApplication()).rowNum - MediaChooserConstants.SELECTED_MEDIA_COUNT;
            if (selected.size() >= max) {
                Toast.makeText(this, "最多只能选择" + Math.max(0, max) + "个", Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(path);
        }
        // Redraws the grid so the toggled cell's frame and tick change.
        adapter.notifyDataSetChanged();
    }

    /** Broadcasts the chosen images and videos, counts them as chosen and closes. */
    private void done() {
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> chosenVideos = new ArrayList<>();
        for (String path : selected) {
            (videos.contains(path) ? chosenVideos : images).add(path);
        }
        if (!images.isEmpty()) {
            sendBroadcast(new Intent("lNc_imageSelectedAction").putStringArrayListExtra("list", images));
        }
        if (!chosenVideos.isEmpty()) {
            sendBroadcast(new Intent("lNc_videoSelectedAction").putStringArrayListExtra("list", chosenVideos));
        }
        // Adds to the shared total even when nothing was chosen (adding 0), so a later opening of
        // this screen allows fewer picks.
        MediaChooserConstants.SELECTED_MEDIA_COUNT += selected.size();
        finish();
    }

    /** A small bitmap of the image at path, decoded at about the cell size. */
    private Bitmap decodeSmall(String path) {
        // The first pass reads only the size. The loop then doubles the sample while both sides,
        // divided by the doubled sample, are still at least cellSize.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // For example, a 4000×3000 photo with cellSize 360 steps to sample 8 (500×375). It stops
        // there, because dividing by 16 gives 250×187, below 360.
        while (options.outWidth / (sample * 2) >= cellSize && options.outHeight / (sample * 2) >= cellSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** One square cell per file: its thumbnail, its name, and a blue frame when chosen. */
    private class MediaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is always a cell this adapter built, so the cast holds, child
            // 0 is the image and child 1 is the name.
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(BucketHomeFragmentActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                // The 4 px gap shows the cell's background colour, which forms the blue frame
                // around a chosen cell.
                cell.setPadding(4, 4, 4, 4);
                ImageView iv = new ImageView(BucketHomeFragmentActivity.this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView name = new TextView(BucketHomeFragmentActivity.this);
                name.setTextColor(0xFFFFFFFF);
                name.setBackgroundColor(0x66000000);
                name.setSingleLine(true);
                cell.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
            String path = paths.get(position);
            boolean chosen = selected.contains(path);
            ImageView iv = (ImageView) cell.getChildAt(0);
            // A video whose frame cannot be read gets a null thumbnail, which leaves the image
            // empty.
            iv.setImageBitmap(videos.contains(path)
                    ? VideoThumbnail.getVideoThumbnail(path, cellSize, cellSize, MediaStore.Images.Thumbnails.MINI_KIND)
                    : decodeSmall(path));
            ((TextView) cell.getChildAt(1)).setText((chosen ? "✓ " : "") + new File(path).getName());
            // 0 is fully transparent, which clears the frame on a recycled cell that was chosen
            // before.
            cell.setBackgroundColor(chosen ? 0xFF1E90FF : 0);
            return cell;
        }
    }
}
