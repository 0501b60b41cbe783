/*
 * Holds one friends-list row: id, display name, picture URL and whether it is the signed-in user.
 * currentUser is set by the constructor but has no getter.
 */
package app.board;

/**
 * One row of the friends list: a Facebook user, or the signed-in user at index 0.
 */
public class FriendInfo {
	private String id;
	private String name;
	private boolean currentUser;
	private String imageUrl;

	public FriendInfo(String id, String name, boolean currentUser, String imageUrl) {
		this.id = id;
		this.name = name;
		this.currentUser = currentUser;
		this.imageUrl = imageUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
