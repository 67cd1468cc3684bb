/*
 * Walks parse trees to find a call to initialize on the superclass and reports the result through
 * hasSuperInitializer once visiting ends. A class extending Object counts as satisfied from the
 * start.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;

/**
 * Search for superclass initializer chain
 */

public class SuperClassInitCheckVisitor extends MonkeybrainsBaseVisitor<Void> {

	private final String mExtendsSymbol;
	private boolean mHasSuperInit;

	public SuperClassInitCheckVisitor( String extendsSymbol ){
		mHasSuperInit = extendsSymbol.equals("Object");
		mExtendsSymbol = extendsSymbol;
	}

	@Override
	public Void visitPrimary( MonkeybrainsParser.PrimaryContext ctx ) {
		// Once a matching call has been found, later primaries are not inspected.
		if ( mHasSuperInit ) {
			return null;
		}
		if ( ctx.invocation() != null ) {
			String invocSymbol = ctx.symbol().getText();
			if ( ctx.primary() != null && invocSymbol.equals( "initialize" )) {
				String initClassName = ctx.primary().getText();
				// Only the last dotted segment is compared, so A.B.View.initialize matches a
				// superclass named View.
				if ( initClassName.indexOf('.') >= 0 ) {
					String[] strs = initClassName.split("\\.");
					initClassName = strs[ strs.length - 1 ];
				}
				if ( initClassName.equals( mExtendsSymbol )) {
					mHasSuperInit = true;
				}
			}
		}
		return null;
	}

	public boolean hasSuperInitializer(){
		return mHasSuperInit;
	}
}
