/*
 * Sorts groups with String.compareTo on name, so capitalised names come before lowercase ones.
 */
package valreria.vkmusic.core;

import com.perm.kate.api.Group;

import java.util.Comparator;

/**
 * Orders groups by name, case-sensitive.
 */
public class GroupComparator implements Comparator<Group> {

	@Override
	public int compare(Group lhs, Group rhs) {
		return lhs.name.compareTo(rhs.name);
	}
}
