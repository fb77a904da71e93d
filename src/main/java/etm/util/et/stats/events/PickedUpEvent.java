package etm.util.et.stats.events;

import etm.util.et.stats.LineParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Event class representing an item pick up.
 */
public class PickedUpEvent extends Event {

	/*
	 * File storage constants.
	 */
	public static final String FILE_HEADER = "PickedUp";

	/** Event version. */
	public static final int EVENT_VERSION = 1;

	/**
	 * These codes are written to saved streams.
	 */
	public static final int PICKED_MED_PACK = 1;
	public static final int PICKED_AMMO = 2;
	public static final int PICKED_MEGA_AMMO = 3;
	public static final int PICKED_OBJECTIVE = 4;
	public static final int PICKED_WEAPON = 5;

    /** Type of item picked up. */
    protected int itemCode;
    /** Weapon type (if item is a weapon). */
    protected int weaponCode;

	/**
	 * Constructor.
	 */
	public PickedUpEvent() {
	}

	/**
	 * Constructor for items other then weapons.
	 *
	 * @param time Time of pick up.
	 * @param itemCode Item picked up.
	 */
	public PickedUpEvent(long time, int itemCode) {
	    this(time, itemCode, -1);
	}

	/**
	 * Constructor for weapon pick up.
	 *
	 * @param time Time of pick up.
	 * @param itemCode Item picked up.
	 * @param weaponName Weapon picked up (if an item).
	 */
	public PickedUpEvent(long time, int itemCode, String weaponName) {
		this(time, itemCode, WeaponStats.getWeaponCode(weaponName));
	}

	/**
	 * Constructor for weapon pick up.
	 *
	 * @param time Time of pick up.
	 * @param itemCode Item picked up.
	 * @param weaponCode Weapon picked up (if an item).
	 */
	public PickedUpEvent(long time, int itemCode, int weaponCode) {
		super(time, null);

		this.itemCode = itemCode;
		// A weapon code is kept only for weapon pickups and is -1 otherwise. setWeaponCode follows
		// the same rule, so itemCode must be set before it.
		if(itemCode == PICKED_WEAPON) {
		    this.weaponCode = weaponCode;
		} else {
		    this.weaponCode = -1;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHeader() {
		return FILE_HEADER + ":" + EVENT_VERSION;
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveToStream(DataOutputStream dos) throws IOException {
		dos.writeLong(time);
		dos.writeInt(itemCode);
		dos.writeInt(weaponCode);
	}

	/**
	 * {@inheritDoc}
	 */
	public void loadFromStream(DataInputStream dis, int version)
		throws IOException
	{
		time = dis.readLong();
		itemCode = dis.readInt();
		weaponCode = dis.readInt();
	}

	/**
	 * Gets item code.
	 *
	 * @return Item code.
	 */
	public int getItemCode() {
		return itemCode;
	}

	/**
	 * Sets the item code.
	 *
	 * @param itemCode Item code.
	 */
	public void setItemCode(int itemCode) {
		this.itemCode = itemCode;
	}

	/**
	 * Gets the weapon picked up.
	 *
	 * @return Weapon picked up.
	 */
	public int getWeaponCode() {
		return weaponCode;
	}

	/**
	 * Sets the weapon picked up.
	 *
	 * @param weaponCode Weapon code.
	 */
	public void setWeaponCode(int weaponCode) {
		if(itemCode == PICKED_WEAPON) {
		    this.weaponCode = weaponCode;
		} else {
		    this.weaponCode = -1;
		}
	}

    /**
	 * Return a string representation of this object.  Typical output is
	 * {@code Picked up : item}.
	 *
	 * @return String representing this object.
	 */
	public String toString() {
	    String s = "Picked up : ";

		switch(getItemCode()) {
		case PICKED_MED_PACK:
	    	s += "Med pack";
	    	break;
	    case PICKED_AMMO:
			s += "Small ammo";
	    	break;
	    case PICKED_MEGA_AMMO:
	    	s += "Mega ammo";
			break;
		case PICKED_OBJECTIVE:
	    	s += "Objective";
	    	break;
		case PICKED_WEAPON:
		    s += WeaponStats.getWeaponName(getWeaponCode());
		    break;
		}

		return s;
	}

	/**
	 * Pickedup event parser.
	 */
	public static class Parser
		implements LineParser
	{
		/**
		 * {@inheritDoc}
		 */
		public Event parseLine(long time, String line, int mod) {
			int type, code;

			if(!line.startsWith("Picked up")) {
				return(null);
			} else {
				type = -1;
				code = -1;
			}

			// Tests run in order and the first one wins. Any line containing "20" or "Health"
			// counts as a med pack.
			if(line.indexOf("20") >= 0 ||
			   line.indexOf("Health") >= 0) {
				type = PickedUpEvent.PICKED_MED_PACK;
			} else if(line.indexOf("Ammo") >= 0) {
				if(line.indexOf("Mega") >= 0) {
		  			type = PickedUpEvent.PICKED_MEGA_AMMO;
				} else {
					type = PickedUpEvent.PICKED_AMMO;
				}
			} else if(line.indexOf("Objective") >= 0) {
				type = PickedUpEvent.PICKED_OBJECTIVE;
			} else {
				// Anything not matched above is taken as a weapon, and an unknown weapon name
				// rejects the line.
				type = PickedUpEvent.PICKED_WEAPON;
				code = getWeapon(line);
				if(code < 0) {
					return(null);
				}
			}

			// code stays -1 for anything that is not a weapon.
			return(new PickedUpEvent(time, type, code));
		}

		private int getWeapon(String line) {
			int index, size, code;
			String weapon;

			size = " a ".length();
			// " a " is tried before " an ", and the weapon name is everything after the article.
			index = line.indexOf(" a ");
			if(index < 0) {
				size = " an ".length();
				index = line.indexOf(" an ");
			}

			weapon = line.substring(index + size);
			code = WeaponStats.getWeaponCode(weapon);
			return(code);
		}
	}
}
