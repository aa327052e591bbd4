/*
 * Orders users by first name with String.compareTo, so the order is case-sensitive and follows
 * UTF-16 code units.
 */
package valreria.vkmusic.core;

import com.perm.kate.api.User;

import java.util.Comparator;

public class UserComparator implements Comparator<User> {

	@Override
	public int compare(User lhs, User rhs) {
		return lhs.first_name.compareTo(rhs.first_name);
	}
}
