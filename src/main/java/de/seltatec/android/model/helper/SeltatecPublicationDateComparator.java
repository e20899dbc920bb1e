/*
 * Orders Seltatec books by date, newest first, with undated books last. The raw compare casts both
 * arguments to Seltatec and throws ClassCastException for any other type.
 */
package de.seltatec.android.model.helper;

import de.seltatec.android.model.book.Seltatec;

import java.util.Comparator;

public class SeltatecPublicationDateComparator implements Comparator
{
	public int compareByPublicationDate(Seltatec book1, Seltatec book2)
	{
		// A book without a date sorts after those with one.
		if (book1.getDate() == null || book2.getDate() == null)
		{
			// Example: undated book1 and dated book2 give 1 - 0 = 1, so book1 goes after book2;
			// two undated books give 0.
			return (book1.getDate() == null ? 1 : 0) - (book2.getDate() == null ? 1 : 0);
		}
		// Negating the natural Date order puts later dates first.
		return 0 - book1.getDate().compareTo(book2.getDate());
	}

	@Override
	public int compare(Object lhs, Object rhs)
	{
		return compareByPublicationDate((Seltatec)lhs, (Seltatec)rhs);
	}
}
