/*
 * Builds one horizontal list row with a folder icon beside a name, where rows for files keep the
 * icon's space but hide it. The constructor stores a copy of the name and the flag, then SetUpView
 * creates and attaches the children once; the getters return the stored values.
 */
package com.calsano;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

//フォルダとファイルの表示。ファイルはフォルダの表示を透明にする。
public class FolderView extends LinearLayout{

    private Context context;

    private String folderName;
    private Boolean isFolder;

    private ImageView folderImage = null;
    private TextView folderNameText = null;
    private LinearLayout textLayout;

    public FolderView(Context _context, String _folderName, Boolean _isFolder) {
        super(_context);
        context = _context;

        // Copies the name, so a null name throws NullPointerException before any view is built.
        folderName = new String(_folderName);
        isFolder = _isFolder;
        SetUpView();
    }

    private void SetUpView() {
        setOrientation(LinearLayout.HORIZONTAL);

        //フォルダのアイコン
        folderImage = new ImageView(context);
        folderImage.setImageResource(R.drawable.folder);
        folderImage.setPadding(5, 5, 5, 5);
        // INVISIBLE rather than GONE, so file names line up with folder names. A null
        // isFolder throws NullPointerException here when it is unboxed.
        if(isFolder == false) folderImage.setVisibility(View.INVISIBLE); //領域は残したまま非表示にする
        //フォルダ名
        textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_VERTICAL);
        // FILL_PARENT lets the text column take the row's remaining width and full height, so its
        // vertical gravity centres the name against the padded icon.
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        folderNameText = new TextView(context);
        folderNameText.setTextSize(18.0f);
        folderNameText.setText(folderName);
        folderNameText.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

        //レイアウトに配置
        addView(folderImage);
        textLayout.addView(folderNameText);
        addView(textLayout);
    }

    public String getFolderName() {
        return folderName;
    }

    public Boolean isFolder() {
        return isFolder;
    }

}
