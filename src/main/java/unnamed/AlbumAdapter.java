/*
 * Builds each row in code, with no layout file: a vertical column of a round avatar over two
 * one-line labels. setData swaps the backing list and redraws it. onCreateViewHolder makes the
 * views and keeps them in an AlbumHolder. onBindViewHolder fills them from the AlbumInfo at that
 * position, loads the portrait with Glide and sets a tap that opens the account's profile link
 * through ShareHelper.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.vo.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the frequently visited list: the account's avatar, nickname and user name. A tap opens
 * the account's page.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> {

    private final Activity activity;
    private List<AlbumInfo> data = new ArrayList<>();

    public AlbumAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null list shows as empty.
     */
    public void setData(List<AlbumInfo> data) {
        // The given list is kept, not copied, so later edits to it show only after another setData
        // or notify call; the null case keeps getItemCount from failing.
        this.data = data == null ? new ArrayList<AlbumInfo>() : data;
        notifyDataSetChanged();
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Sizes below are given in dp and multiplied by density to get pixels, e.g. at density 2.0
        // the padding is 16 px and the avatar 128 px square.
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        // RecyclerView.LayoutParams is set because the row's parent is the RecyclerView, and
        // wrap-content lets each cell size to its content.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) (8 * density);
        row.setPadding(pad, pad, pad, pad);

        CircleImageView avatar = new CircleImageView(activity);
        int size = (int) (64 * density);
        row.addView(avatar, new LinearLayout.LayoutParams(size, size));

        TextView nickName = newLabel(density, 14);
        nickName.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(nickName);
        TextView userName = newLabel(density, 12);
        userName.setAlpha(0.6f);
        row.addView(userName);
        return new AlbumHolder(row, avatar, nickName, userName);
    }

    private TextView newLabel(float density, int sizeSp) {
        TextView label = new TextView(activity);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        // With single line and end ellipsis, this 80 dp cap keeps long names from widening the
        // cell past the avatar's width plus a little.
        label.setMaxWidth((int) (80 * density));
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        return label;
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, int position) {
        final AlbumInfo album = data.get(position);
        // Glide.with(activity) ties the request to the activity's lifecycle; the same circle
        // drawable shows while loading and when loading fails.
        Glide.with(activity)
                .load(album.getPortrait())
                .dontAnimate()
                .placeholder(R.drawable.drawable_circle_holder_noborder)
                .error(R.drawable.drawable_circle_holder_noborder)
                .into(holder.avatar);
        holder.nickName.setText(album.getNickName());
        holder.userName.setText("@" + album.getUserName());
        // The listener is set again on every bind, so a recycled row opens the account now bound
        // to it, captured through the final album.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.openInstagramUrl(activity, "https://www.instagram.com/" + album.getUserName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds the views made in onCreateViewHolder, so binding needs no view lookups.
     */
    static class AlbumHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final TextView nickName;
        final TextView userName;

        AlbumHolder(View itemView, CircleImageView avatar, TextView nickName, TextView userName) {
            super(itemView);
            this.avatar = avatar;
            this.nickName = nickName;
            this.userName = userName;
        }
    }
}
