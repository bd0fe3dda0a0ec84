package utils.message;

import java.util.HashMap;

/**
 * Maps String keys to Message values and converts the whole map to and from a single Message.
 */
public class MessageMap {
	HashMap<String, Message> map = new HashMap<String, Message>();
	
	public void put(String key, Message msg) {
		map.put(key, msg);
	}
	
	public Message get(String key) {
		return map.get(key);
	}
	
	/**
	 * Converts this instance of MessageMap into a Message object.  The encoding of this
	 * MessageMap is as follows:
	 * <ol>
	 * <li>String				#key 1</li>
	 * <li>Message / String 	#value 1.  A null value is written as a null String</li>
	 * <li>String				#key 2</li>
	 * <li>Message / String 	#value 2...</li>
	 * </ol>
	 * 
	 * @return the encoded message
	 */
	public Message toMessage() {
		Message m = new Message();
		for(Object key : map.keySet().toArray()) {
			String skey = (String)key;
			m.append(skey);
			Message val = map.get(skey);
			if(val == null) {
				m.append((String)null);
			}else {
				m.append(val);
			}
		}
		
		return m;
	}
	
	public static MessageMap fromMessage(Message m) {
		MessageMap mmap = new MessageMap();
		
		while(m.hasNext()) {
			String key = m.getNextString();
			Message val = m.getNextMessage();
			mmap.put(key, val);
		}
		
		return mmap;
	}
}
