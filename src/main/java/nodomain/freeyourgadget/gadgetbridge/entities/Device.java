/*
 * Plain holder for one stored device row; DeviceDao reads and writes its fields in the same order
 * as the table's columns.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

/** A device the user added, as stored: its address is the identifier, its type the DeviceType name. */
public class Device {
    /**
     * Null until the row is inserted; a null id leaves the ID column unbound so SQLite generates
     * one, and DeviceDao.updateKeyAfterInsert then copies it back here.
     */
    public Long id;
    /**
     * Must be non-null before insert, like identifier and typeName, because their columns are NOT
     * NULL.
     */
    public String name;
    public String manufacturer;
    public String identifier;
    public String typeName;
    public String model;
    public String alias;

    public Device() {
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

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
