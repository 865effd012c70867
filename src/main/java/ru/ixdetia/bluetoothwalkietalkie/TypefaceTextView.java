/*
 * A TextView that applies a font loaded from an app asset, with the path taken from the typeface
 * XML attribute. Each loaded Typeface is cached in a static map by path, so views sharing a font
 * reuse one instance.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TypefaceTextView extends TextView {

	private static Map<String, Typeface> mTypefaces;

	public TypefaceTextView(Context context) {
		this(context, null);
	}

	public TypefaceTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// In the layout editor's edit mode no typeface is loaded.
		if (isInEditMode()) {
			return;
		}

		if (mTypefaces == null) {
			mTypefaces = new HashMap<String, Typeface>();
		}

		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
		if (array != null) {
			final String assetPath = array.getString(R.styleable.TypefaceTextView_typeface);

			if (assetPath != null) {
				Typeface typeface;
				if (mTypefaces.containsKey(assetPath)) {
					typeface = mTypefaces.get(assetPath);
				} else {
					typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
					mTypefaces.put(assetPath, typeface);
				}

				setTypeface(typeface);
			}

			// The TypedArray must be recycled once its values are read.
			array.recycle();
		}
	}
}
