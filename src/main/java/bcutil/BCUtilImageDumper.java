package bcutil;

// Debug aid set in BCUtil.DEBUG_IMAGE_DUMPER: used only when BCUtil.DEBUG_IMAGE or BCUtil.DEBUG is on
public interface BCUtilImageDumper
{
	// The image the client sends through the new channel after the handshake (DEBUG_IMAGE)
	public byte[] createImage();

	// Shows a message's bytes, before and after encryption, as an image file (DEBUG)
	public void dumpImg(String fileName, byte[] data);
}
