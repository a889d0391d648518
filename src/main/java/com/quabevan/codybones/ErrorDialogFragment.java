/*
 * Error dialog showing a title and an HTML message with tappable links, closed by its OK button.
 * newInstance stores both strings in the arguments bundle, which Android keeps when the fragment
 * is recreated. onCreateView reads them back, requests the left-icon window feature and fills the
 * view, and onActivityCreated then sets the icon drawable.
 */
package com.quabevan.codybones;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ErrorDialogFragment extends DialogFragment {
	
	static ErrorDialogFragment newInstance(String title, String info) {
		ErrorDialogFragment frag = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString("title",title);
		args.putString("info",info);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// set the dialog's left icon once the dialog exists
        super.onActivityCreated(savedInstanceState);
        getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.appicon);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dialog_error, container,false);
        
		Button buttonOk = (Button)view.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ErrorDialogFragment.this.dismiss();
			}
		});

        // A window feature has to be requested before the dialog's content is set up, so the
        // request is made here and the drawable is attached later.
        getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        // the content
        
		Bundle args = getArguments();
        getDialog().getWindow().setTitle(args.getString("title"));
		String info = args.getString("info");
        setInfo(view,info);
        
        return view;
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	public void setInfo(View view, String info) {
        TextView tv = (TextView)view.findViewById(R.id.textView_info);
        // Html.fromHtml renders info as markup, and the link movement method makes links in it
        // respond to taps.
        tv.setText(Html.fromHtml(info));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
