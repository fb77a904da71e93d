package etm.util.et.stats.events;

import etm.util.et.stats.LineParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Event class representing a frag (kill) from one player to another.
 */
public class FragEvent extends Event {

	/*
	 * File storage constants.
	 */
	public static final String FILE_HEADER = "Frag";

	/** Event version. */
	public static final int EVENT_VERSION = 3;

	/**
	 * These values are written to saved streams, so changing them changes how old files read.
	 */
	public static final int FRAG_NORMAL = 1;
    public static final int FRAG_TEAMKILL = 2;
    public static final int FRAG_SUICIDE = 3;
    public static final int FRAG_WORLD = 4;

	/** Name used to denote the world (like suicides) */
	public static final String WORLD = "<world>";

	/** Type of frag (normal, teamkill, suicide, worldfrag). */
	protected int fragType;

	/** Person who died (only valid of fragType is FRAG_NORMAL or FRAG_TEAMKILL). */
	protected String victim;

	/** Weapon used in frag. */
	protected int weaponType;

	/**
	 * Constructor with no args.
	 */
	public FragEvent() {
	}

	/**
	 * Constuctor.
	 *
	 * @param time Frag time.
	 * @param player Person making the kill.
	 * @param fragType Type of frag (normal, suicide).
	 */
	public FragEvent(long time, String player, int fragType) {
		// A weapon of -1 is shown as "/kill" by toString.
		this(time, player, fragType, -1);
	}

	/**
	 * Constructor.
	 *
	 * @param time Frag time.
	 * @param player Person making the kill.
	 * @param fragType Type of frag (normal, suicide).
	 * @param weaponCode Frag weapon.
	 */
	public FragEvent(long time, String player, int fragType, int weaponCode) {
		this(time, player, fragType, weaponCode, null);
	}

	/**
	 * Constructor.
	 *
	 * @param time Frag time.
	 * @param player Person making the kill.
	 * @param fragType Type of frag (normal, suicide).
	 * @param weaponType Frag weapon.
	 * @param victim Name of person killed.
	 */
	public FragEvent(long time, String player, int fragType, int weaponType, String victim) {
		super(time, player);

		this.fragType = fragType;
		this.weaponType = weaponType;
		// A victim is kept only for normal kills and team kills. fragType must be assigned first,
		// because setVictim checks it.
		if(fragType == FRAG_NORMAL || fragType == FRAG_TEAMKILL) {
			setVictim(victim);
		} else {
			this.victim = null;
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
		dos.writeUTF(player);
		dos.writeInt(fragType);
		dos.writeInt(weaponType);
		// loadFromStream reads the victim under the same condition, so the two must change
		// together.
		if(fragType == FRAG_NORMAL || fragType == FRAG_TEAMKILL) {
			dos.writeUTF(victim);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void loadFromStream(DataInputStream dis, int version)
		throws IOException
	{
		time = dis.readLong();
		player = dis.readUTF();
		fragType = dis.readInt();
		weaponType = dis.readInt();
		if(fragType == FRAG_NORMAL || fragType == FRAG_TEAMKILL) {
			victim = dis.readUTF();
		}

		/*
		 * Upgrade older versions.
		 */
		if(version < 2) {
			// Version 1 streams could hold 8 or 9 as the frag type. These become suicides, and the
			// old value is kept as the weapon code.
			if(fragType == 8 || fragType == 9) {
				weaponType = fragType;
				fragType = FRAG_SUICIDE;
			}
		}
		if(version < 3) {
			// Before version 3, type 4 was read without a victim. It is rewritten as a normal kill
			// by WORLD, with the player as victim, which is the same form parseWorldFrag produces.
			if(fragType == FRAG_WORLD) {
				fragType = FRAG_NORMAL;
				victim = player;
				player = WORLD;
				weaponType = WeaponStats.getWeaponCode("World");
			}
		}
	}

	/**
	 * Gets the type of frag.
	 *
	 * @return Type of frag (normal, suicide).
	 */
	public int getFragType() {
		return fragType;
	}

	/**
	 * Set the type of frag.
	 *
	 * @param fragType Type of frag (normal, suicide).
	 */
	public void setFragType(int fragType) {
		this.fragType = fragType;
	}

	/**
	 * Gets the person killed.
	 *
	 * @return Person killed (or null if frag is a suicide).
	 */
	public String getVictim() {
		return victim;
	}

	/**
	 * Sets the person killed.
	 *
	 * @param victim Person killed.
	 */
	public void setVictim(String victim) {
		if(fragType == FRAG_NORMAL || fragType == FRAG_TEAMKILL) {
			// Null becomes an empty string because writeUTF throws on null.
			this.victim = (victim == null) ? "" : new String(victim);
		} else {
			this.victim = null;
		}
	}

	/**
	 * Gets the frag weapon.
	 *
	 * @return Frag weapon.
	 */
	public int getWeaponType() {
		return weaponType;
	}

	/**
	 * Sets the frag weapon.
	 *
	 * @param weaponType Frag weapon.
	 */
	public void setWeaponType(int weaponType) {
		this.weaponType = weaponType;
	}

    /**
	 * Return a string representation of this object.  Typical output is
	 * following:
	 * <PRE>
	 * {player} killed {victim} with {weapon}
	 * </PRE>
	 *
	 * @return String representing this object.
	 */
	public String toString() {
		String s = "";

		if(getFragType() == FragEvent.FRAG_TEAMKILL) {
			s += "TEAM KILL :";
		}

		s += getPlayer() + " killed ";

		if(getFragType() == FragEvent.FRAG_NORMAL || getFragType() == FragEvent.FRAG_TEAMKILL) {
			s += getVictim();
		} else if(getFragType() == FragEvent.FRAG_SUICIDE) {
		    s += "himself";
		} else {
			// World frags end here, with no weapon text.
			s+="by " + WORLD;
			return s;
		}

		s += " with ";
		if(getWeaponType() < 0) {
			s += "/kill";
		} else {
			s += WeaponStats.getWeaponName(getWeaponType());
		}

		return(s);
	}

	/**
	 * Frag event parser.
	 */
	public static class Parser
		implements LineParser
	{
		/** Strings used to identify a normal kill. */
		private static final String ETMAIN_NORMAL[] = {
			"was killed by",
			"was stabbed by",
			"was blasted by",
			"was exploded by",
			"was cooked by",
			"never saw",
			"was perforated by",
			"was shelled by",
			"failed to spot",
			"got caught in",
			"got burried under",
			"was mown down by",
			"was silenced by",
			"was sniped by",
			"stood on",
			"was poisoned by",
			"died in a hail of lead from",
			"was silently killed by",
			"was backstabbed by",
			"was blown away by",
			"was executed by",
			"was gunned down by",
			"was lethally injected with",
			"was detonated by",
			"was incinerated by",
			"was shredded by",
			"was blown to smithereens by",
			"was cut to ribbons by",
			"was ventilated by"
		};

		/**
		 * Suffix of normal string used to extract weapon.  This string is
		 * appended to end of normal string.
		 */
		private static final String ETMAIN_NORMAL_WEP = "'s ";

		/** Strings used to identify a suicide (message first, weapon second). */
		private static final String[][] ETMAIN_SUICIDE = {
			{"dynamited himself to pieces.",			"Dynamite"},
			{"dove on his own grenade.",				"Grenade"},
			{"vaporized himself.",						"Panzerfaust"},
			{"played with fire.",						"Flamethrower"},
			{"obliterated himself.",					"Airstrike"},
			{"fired-for-effect on himself.",			"Artillery"},
			{"ate his own rifle grenade.",				"Rifle Grenade"},
			{"failed to spot his own landmine.",		"Landmine"},
			{"embraced his own satchel explosion.",		"Satchel"},
			{"engineered himself into oblivion.",		"Plyers"},
			{"never saw his own mortar round coming.",	"Mortar"},
			{"danced on his airstrike marker.",			"Airstrike Marker"},
			{"slash-killed himself.",					"/Kill"},
			{"killed himself.",							"/Kill"},
			{"tried to tame fire.",						"Flamethrower"},
			{"bazooka'd himself.",						"Bazooka"},
			{"forgot where he planted his landmine.",	"Landmine"},
			{"panzernoobed himself.",					"Panzerfaust"},
			{"died in his own explosion.",				"Explosion"},
			{"forgot where his tripmine was.",			"Landmine"},
			{"buried himself alive.",					"Plyers"},
			{"committed suicide.",						"/Kill"},
		};

		/** Strings used to identify a world frag (message first, weapon second). */
		private static final String[][] ETMAIN_WORLD = {
			{"fell to his death.",			"Fall"},
			{"rediscovered gravity.",		"Fall"},
			{"drowned.",					"Drowned"},
			{"was crushed.",				"Crushed"},
			{"got buried under a pile of rubble.",				"Crushed"},
			{"was killed.",					"World"},
			{"died.",						"World"},
			{"died by toxic materials.",	"World"},
			{"was incinerated.",			"World"}
		};

		/** Strings used to identify a team kill. */
		private static final String[] TEAMKILL = {
			"TEAM KILL: ",
			"TEAMKILL: "};

		/**
		 * Strings used to id a special frag (such as given by "shove" command).
		 * The first string is the identifying string.  The second string is the
		 * weapon name.
		 */
		private static final String[][] SPECIAL = {
			{"WAS KILLED BY TEAMMATE",					null},
			{"was pushed too far by",					"Shove"},
			{"experienced death from above from",		"Goomba"},
			{"denied", "'s airstrike!",					"Airstrike Marker"},
		};

		/**
		 * {@inheritDoc}
		 */
		public Event parseLine(long time, String line, int mod) {
			FragEvent ev = null;

			// The order decides which parser wins when a line could match several. Team kill
			// prefixes are checked first, and normal kills need a "'s weapon" suffix before
			// special phrases are tried.
			ev = parseTeamKill(time, line, mod);
			if(ev == null) {
				ev = parseNormalFrag(time, line, mod, FragEvent.FRAG_NORMAL);
			}

			if(ev == null) {
				ev = parseSpecialFrag(time, line, mod, FragEvent.FRAG_NORMAL);
			}
			if(ev == null) {
				ev = parseSuicideFrag(time, line, mod);
			}
			if(ev == null) {
				ev = parseWorldFrag(time, line, mod);
			}

			return(ev);
		}

		/**
		 * Parse frag event to see if it is a team kill.
		 *
		 * @param time Time of event.
		 * @param line Line to parse.
		 * @param mod Game mod.
		 *
		 * @return Frag event or null if not a team kill line.
		 */
		private FragEvent parseTeamKill(long time, String line, int mod) {
			FragEvent ev;
			int i;

			/*
			 * Anything with text from TEAMKILL array is a team kill.
			 */
			for(i = 0; i < TEAMKILL.length; i++) {
				if(line.startsWith(TEAMKILL[i])) {
					line = line.substring(TEAMKILL[i].length());

					/*
					 * Try to parse normal and special frags.
					 */
					ev = parseNormalFrag(time, line, mod, FragEvent.FRAG_TEAMKILL);
					if(ev == null) {
						ev = parseSpecialFrag(time, line, mod, FragEvent.FRAG_TEAMKILL);
					}

					// The result is returned even when it is null, so a prefixed line never
					// reaches the suicide or world parsers.
					return(ev);
				}
			}
			return(null);
		}

		/**
		 * Parse normal frag.
		 *
		 * @param time Time of event.
		 * @param line Line to parse.
		 * @param mod Game mod.
		 * @param eventType Initial frag event type.
		 *
		 * @return Frag event or null if not a normal kill
		 */
		private FragEvent parseNormalFrag(long time, String line, int mod, int eventType) {
			FragEvent ev;
			String victim2, name, weapon;
			int i, weaponType, index, wepIndex;

			/*
			 * Look for the weapon.  If it is not found then this is
			 * not a kill message.
			 */
			wepIndex = line.lastIndexOf(ETMAIN_NORMAL_WEP);
			// lastIndexOf takes the final "'s ", so a name that contains "'s " is not split. Zero
			// is refused because it would leave no text before the weapon.
			if(wepIndex <= 0) {
				return(null);
			}
			weapon = line.substring(wepIndex + ETMAIN_NORMAL_WEP.length());
			if(weapon.charAt(weapon.length() - 1) == '.') {
				weapon = weapon.substring(0, weapon.length() - 1);
			}
			weaponType = WeaponStats.getWeaponCode(weapon);
			if(weaponType < 0) {
				return(null);
			}

			/*
			 * Look for one of the normal identifying strings.
			 */
			index = -1;
			for(i = 0; i < ETMAIN_NORMAL.length; i++) {
				index = line.indexOf(ETMAIN_NORMAL[i]);
				// Index 0 counts as not found, because some victim text must come before the
				// phrase.
				if(index > 0) {
					break;
				}
			}

			/*
			 * Generate event and return it.
			 */
			if(index > 0) {
				// Callers pass FRAG_NORMAL or FRAG_TEAMKILL, so this only covers a negative type.
				if(eventType < 0) {
					eventType = FragEvent.FRAG_NORMAL;
				}
				// The minus one and plus one skip the spaces around the phrase. Example: "Bob was
				// killed by Al's MP40" gives index 4, victim "Bob", attacker from 18 up to 20
				// ("Al"), and weapon text "MP40".
				victim2 = line.substring(0, index - 1);
				name = line.substring(index + ETMAIN_NORMAL[i].length() + 1, wepIndex);
				if(name != null && name.length() != 0 &&
				   victim2 != null && victim2.length() != 0) {
					ev = new FragEvent(time, name, eventType, weaponType, victim2);
					return(ev);
				} else {
					return(null);
				}
			} else {
				return(null);
			}
		}

		/**
		 * Parse special frag (as reported by "shove" and such).
		 *
		 * @param time Time of event.
		 * @param line Line to parse.
		 * @param mod Game mod.
		 * @param eventType Initial frag event type.
		 *
		 * @return Frag event or null if not a normal kill
		 */
		private FragEvent parseSpecialFrag(long time, String line, int mod, int eventType) {
			FragEvent ev;
			int i, index;
			String name, victim2;
			int weaponType;

			for(i = 0; i < SPECIAL.length; i++) {
				if((index = line.indexOf(SPECIAL[i][0])) > 0) {
					// Entry 3 is the only one with three strings. The victim comes before "denied"
					// and the attacker between it and "'s airstrike!". When the two names are
					// equal, the frag is a suicide.
					if(i == 3) {
					    int index2 = line.lastIndexOf(SPECIAL[i][1]);
						if(index2 > 0) {
							weaponType = WeaponStats.getWeaponCode(SPECIAL[i][2]);
							victim2 = line.substring(0, index - 1);
							name = line.substring(index + SPECIAL[i][0].length() + 1, index2);
							if (victim2.equals(name))
								eventType = FragEvent.FRAG_SUICIDE;
							if(name != null && name.length() != 0 &&
							   victim2 != null && victim2.length() != 0) {
								ev = new FragEvent(time, name, eventType, weaponType, victim2);
								return(ev);
							} else {
								return(null);
							}
						}
						else {
							return (null);
						}
					} else {
						// Entry 0 always marks a team kill, whatever type the caller passed.
						if(i == 0) {
							eventType = FragEvent.FRAG_TEAMKILL;
						}
						weaponType = WeaponStats.getWeaponCode(SPECIAL[i][1]);
						victim2 = line.substring(0, index - 1);
						name = line.substring(index + SPECIAL[i][0].length() + 1);
						if(name != null && name.length() != 0 &&
						   victim2 != null && victim2.length() != 0) {
							ev = new FragEvent(time, name, eventType, weaponType, victim2);
							return(ev);
						} else {
							return(null);
						}
					}
				}
			}
			return(null);
		}

		/**
		 * Parse suicide frag.
		 *
		 * @param time Time of event.
		 * @param line Line to parse.
		 * @param mod Game mod.
		 *
		 * @return Frag event or null if not a normal kill
		 */
		private FragEvent parseSuicideFrag(long time, String line, int mod) {
			FragEvent ev;
			String name;
			int weaponType;
			int i;

			/*
			 * See if the line ends with one of the special endings.
			 */
			for(i = 0; i < ETMAIN_SUICIDE.length; i++) {
				if(line.endsWith(ETMAIN_SUICIDE[i][0])) {
					// The extra one removes the space before the ending.
					name = line.substring(0, line.length() - ETMAIN_SUICIDE[i][0].length() - 1);
					weaponType = WeaponStats.getWeaponCode(ETMAIN_SUICIDE[i][1]);
					if(name != null && name.length() != 0) {
						ev = new FragEvent(time, name, FragEvent.FRAG_SUICIDE, weaponType);
					} else {
						ev = null;
					}
					return(ev);
				}
			}
			return(null);
		}

		/**
		 * Parse world frag.
		 *
		 * @param time Time of event.
		 * @param line Line to parse.
		 * @param mod Game mod.
		 *
		 * @return Frag event or null if not a normal kill
		 */
		private FragEvent parseWorldFrag(long time, String line, int mod) {
			FragEvent ev;
			String name;
			int weaponType;
			int i;

			/*
			 * See if the line ends with one of the special endings.
			 */
			for(i = 0; i < ETMAIN_WORLD.length; i++) {
				if(line.endsWith(ETMAIN_WORLD[i][0])) {
					name = line.substring(0, line.length() - ETMAIN_WORLD[i][0].length() - 1);
					weaponType = WeaponStats.getWeaponCode(ETMAIN_WORLD[i][1]);
					if(name != null && name.length() != 0) {
						// World deaths are stored as normal kills by WORLD, with the dead player
						// as victim.
						ev = new FragEvent(time, FragEvent.WORLD, FragEvent.FRAG_NORMAL, weaponType, name);
					} else {
						ev = null;
					}
					return(ev);
				}
			}
			return(null);
	    }
	}
}
