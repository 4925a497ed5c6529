/*
 * Holds one user row; id stays null until UserDao inserts it and writes back the id SQLite
 * assigned.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

/** The app's single user, whom samples belong to. */
public class User {
    public Long id;
    public String name;

    public User() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
