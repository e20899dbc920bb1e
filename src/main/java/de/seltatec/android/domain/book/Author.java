/*
 * A Realm model for a book author, holding id, names, image, link and vita as strings. Each public
 * getter and setter delegates to a matching realmGet$ or realmSet$ method, and those methods read
 * or write the field directly.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmObject;

public class Author extends RealmObject {

    private String id;
    private String lastname;
    private String firstname;
    private String image;
    private String link;
    private String vita;

    /**
     * A new author starts with id "0" and an empty last name. Firstname, image, link and vita stay
     * null until they are set.
     */
    public Author() {
        this.id = "0";
        this.lastname = "";
    }

    public String getFirstname() {
        return realmGet$firstname();
    }

    public String getId() {
        return realmGet$id();
    }

    public String getImage() {
        return realmGet$image();
    }

    public String getLastname() {
        return realmGet$lastname();
    }

    public String getLink() {
        return realmGet$link();
    }

    public String getVita() {
        return realmGet$vita();
    }


	/**
	 * The public accessors route through these methods rather than touching fields, so a change
	 * made here applies to every read and write.
	 */
	public String realmGet$firstname() {
		return this.firstname;
	}

	public String realmGet$id() {
		return this.id;
	}

	public String realmGet$image() {
		return this.image;
	}

	public String realmGet$lastname() {
		return this.lastname;
	}

	public String realmGet$link() {
		return this.link;
	}

	public String realmGet$vita() {
		return this.vita;
	}

	public void realmSet$firstname(String firstname) {
		this.firstname = firstname;
	}

	public void realmSet$id(String id) {
		this.id = id;
	}

	public void realmSet$image(String image) {
		this.image = image;
	}

	public void realmSet$lastname(String lastname) {
		this.lastname = lastname;
	}

	public void realmSet$link(String link) {
		this.link = link;
	}

	public void realmSet$vita(String vita) {
		this.vita = vita;
	}

	public void setFirstname(String firstname) {
		realmSet$firstname(firstname);
	}

	public void setId(String id) {
		realmSet$id(id);
	}

	public void setImage(String image) {
		realmSet$image(image);
	}

	public void setLastname(String lastname) {
		realmSet$lastname(lastname);
	}

	public void setLink(String link) {
		realmSet$link(link);
	}

	public void setVita(String vita) {
		realmSet$vita(vita);
	}

}
