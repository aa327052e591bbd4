/*
 * Immutable, serializable row for the friends list that covers both users and groups, with the
 * group flag telling them apart. The static helpers convert API users and groups into these rows
 * in their input order, so users and groups can share one list of the type FriendsAdapter takes.
 */
package valreria.vkmusic.core;

import com.perm.kate.api.Group;
import com.perm.kate.api.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FriendItemInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public final long id;
	public final boolean group;
	public final String title;
	public final String photoUrl;
	
	public FriendItemInfo(long id, boolean group, String title, String photoUrl) {
		this.id = id;
		this.group = group;
		this.title = title;
		this.photoUrl = photoUrl;
	}
	
	public static List<FriendItemInfo> getListFromUsersList(List<User> usersList) {
		List<FriendItemInfo> res = new ArrayList<FriendItemInfo>();
		for (User user: usersList) {
			// The title is "first last", joined by one space.
			res.add(new FriendItemInfo(user.uid, false, user.first_name + " " + user.last_name, user.photo));
		}
		return res;
	}
	
	public static List<FriendItemInfo> getListFromGroupsList(List<Group> groupsList) {
		List<FriendItemInfo> res = new ArrayList<FriendItemInfo>();
		for (Group group: groupsList) {
			res.add(new FriendItemInfo(group.gid, true, group.name, group.photo));
		}
		return res;
	}
	
}
