package com.vallenex.android.multiscreen.messagefactory;

/**
 * Base of the message factories. The factory methods are static and ItvScreenDevice looks them up
 * by reflection on the concrete class.
 */
public abstract class AbsMessageFactory {

}
