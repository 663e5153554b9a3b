/*
 * Text layer preset to show a single "(" character in the CarrBalloons font at size 50, reported
 * as a Shape layer. Double taps do nothing, because onDoubleTap is overridden with an empty body.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;

import app.media.Size2;

public class ShapeLayer extends TextLayer {

	public ShapeLayer(Context context, Size2 canvasInfo) {
		super(context, canvasInfo);

		this.setText("(");
		this.setTextFontSize(50);
		this.setTextFont("CarrBalloons");
		setupLayer();
	}

	@Override
	protected void onDoubleTap() {

	}

	@Override
	public PainterLayerType getPainterLayerType() {
		return PainterLayerType.Shape;
	}

}
