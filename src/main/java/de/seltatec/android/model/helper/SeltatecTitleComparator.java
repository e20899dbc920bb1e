/*
 * Orders Seltatec books by author in ascending, case-sensitive String order, with books that have
 * no author placed after all others; compare casts both arguments to Seltatec.
 */
package de.seltatec.android.model.helper;

import de.seltatec.android.model.book.Seltatec;

import java.util.Comparator;

public class SeltatecTitleComparator implements Comparator
{
	public int compareByAuthor(Seltatec book1, Seltatec book2)
	{
		if (book1.getAuthor() == null && book2.getAuthor() == null)
		{
			return 0;
		}
		else if (book1.getAuthor() == null)
		{
			// A positive result moves a book1 without an author behind book2.
			return 1;
		}
		else if (book2.getAuthor() == null)
		{
			return -1;
		}
		else
		{
			return book1.getAuthor().compareTo(book2.getAuthor());	
		}
	}
	
	@Override
	public int compare(Object lhs, Object rhs)
	{
		return compareByAuthor((Seltatec)lhs, (Seltatec)rhs);
	}
}
