package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.zyhy.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat emoji ("faces"). A face travels in the message text as its code "[fNN]" (01 to 08) and is
 * shown as the image at the same place in FACES.
 */
public class FaceUtils {
    private static final int[] FACES = {R.drawable.face_01, R.drawable.face_02, R.drawable.face_03, R.drawable.face_04,
            R.drawable.face_05, R.drawable.face_06, R.drawable.face_07, R.drawable.face_08};
    private static final Pattern CODE = Pattern.compile("\\[f(\\d\\d)\\]");

    private static FaceUtils pTHIS = null;
    private final float mDensity;

    private FaceUtils(Context context) {
        mDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static synchronized FaceUtils getInstance(Context context) {
        if (pTHIS == null)
            pTHIS = new FaceUtils(context);
        return pTHIS;
    }

    /**
     * Puts a hidden panel of faces into faceLayout. faceButton shows it (hiding the keyboard) or
     * hides it, tapping the input hides it, and a tapped face goes into edit at the cursor. The
     * host hides faceLayout's children to close the panel. The chat passes mode 1; every mode
     * shows the same panel.
     */
    public void registFace(final Context context, LinearLayout faceLayout, final EditText edit, ImageButton faceButton, int mode) {
        final LinearLayout panel = new LinearLayout(context);
        panel.setVisibility(View.GONE);
        int pad = (int) (8 * mDensity);
        panel.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < FACES.length; i++) {
            final int index = i;
            ImageView face = new ImageView(context);
            face.setImageResource(FACES[i]);
            face.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int start = Math.max(edit.getSelectionStart(), 0);
                    edit.getText().insert(start, addSpan(context, String.format("[f%02d]", index + 1), (int) edit.getTextSize()));
                }
            });
            panel.addView(face, new LinearLayout.LayoutParams(0, (int) (40 * mDensity), 1));
        }
        faceLayout.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        faceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panel.getVisibility() == View.VISIBLE) {
                    panel.setVisibility(View.GONE);
                } else {
                    CMGlobal.HideIME(context, edit);
                    panel.setVisibility(View.VISIBLE);
                }
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.setVisibility(View.GONE);
            }
        });
    }

    public CharSequence addSpan(Context context, String text) {
        return addSpan(context, text, (int) (20 * mDensity));
    }

    /**
     * Replaces each face code in text by its image, size pixels square. Unknown codes stay text.
     */
    public CharSequence addSpan(Context context, String text, int size) {
        if (text == null)
            return "";
        SpannableString span = new SpannableString(text);
        Matcher m = CODE.matcher(text);
        while (m.find()) {
            int index = Integer.parseInt(m.group(1)) - 1;
            if (index >= 0 && index < FACES.length) {
                Drawable d = context.getResources().getDrawable(FACES[index]);
                d.setBounds(0, 0, size, size);
                span.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }
}
