/*
 * Runs the client side of an SSH-2 session over a byte transport supplied by MySessionActivity. It
 * answers the server's KEXINIT with its own one-name-per-list offer, then runs either a classic
 * Diffie-Hellman exchange or the hybrid ML-KEM-768 plus X25519 exchange, and checks the server's
 * RSA host-key signature. It then derives AES-128 or RC4 cipher keys and HMAC keys, tries
 * keyboard-interactive and then password authentication, and opens a session channel with a
 * pseudo-terminal and a shell. Incoming packets enter through ssh_gotdata_ssh2, which decrypts
 * them, checks the MAC and dispatches on the type, while outgoing packets are built in the shared
 * pktout buffer and padded, MACed, encrypted and sent by s_wrpkt_ssh2. init_ssh2 must run before
 * the first KEXINIT, and the flags set in do_kexinit_ssh2 (has_mlkem, has_sha256, has_hmac_sha256,
 * param_encryption) steer hashing, framing and key derivation from then on.
 */
package dk.zalnonia.telnet;

import android.util.Log;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator;
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;

public class ssh {
private final boolean DEBUG=false;
/**
 * Size of each packet buffer; an incoming packet whose declared length plus its 4-byte length
 * field reaches this value closes the session.
 */
private final int MAX_SSH_LENGTH=196607;


/**
 * Single reusable buffers: building a new outgoing packet overwrites pktout, so each packet must
 * be sent with s_wrpkt_ssh2 before the next s_wrpkt_start_ssh2.
 */
Packet pktin;
Packet pktout;
/**
 * Read cursor into pktin.data for ssh2_pkt_getstring; callers set it to a field offset before
 * reading.
 */
int pktin_read;


/**
 * Hybrid exchange values, kept from sending the client value in do_kexinit_ssh2 until the server
 * reply is processed: host key blob, client and server exchange values, shared secret K and
 * signature.
 */
byte[] _hostKey;
byte[] _clientExchangeValue;
byte[] _serverExchangeValue;
byte[] _SharedKey;
byte[] _signature;
/**
 * Created with the client's private X25519 key in do_kexinit_ssh2 and used once the hybrid reply
 * arrives.
 */
X25519Agreement _impl_X25519_agreement; 

  /**
   * Holds the client's ML-KEM private key from do_kexinit_ssh2 so that the server's ciphertext can
   * be decapsulated.
   */
  MLKEMExtractor  _mlkemDecapsulator; 

/**
 * Exchange hash H of the latest key exchange: 20 bytes after a SHA-1 exchange, 32 after SHA-256;
 * the first one also becomes the session id.
 */
byte[]  exchange_hash = new byte[32];
/**
 * Classic exchange: _x is the private exponent, _e = 2^_x mod p is sent to the server, and _k =
 * f^_x mod p is the shared secret K.
 */
private BigInteger _x;
private BigInteger _e;
private BigInteger _k;
/**
 * Moduli for the classic exchange: primtal_14 is used when AES is negotiated and only_prime2 is
 * false, primtal_2 in every other case, including group1.
 */
BigInteger primtal_2;
BigInteger primtal_14;
public MySessionActivity tn;

private Random my_random; 

/**
 * exhashbase and exhashbase_256 hold the hash state after the two version lines, and exhash starts
 * each exchange hash from them; the four sha1_*_mac objects hold the precomputed inner and outer
 * HMAC-SHA1 states for each direction.
 */
private sha1 exhash=new sha1(), exhashbase=new sha1(),exhashbase_256;
private sha1  sha1_cs_mac_s1 = new sha1(), sha1_cs_mac_s2 = new sha1(),
sha1_sc_mac_s1 = new sha1(), sha1_sc_mac_s2 = new sha1(); 

/**
 * HMAC-SHA256 instances for client-to-server and server-to-client traffic, keyed in
 * ssh2_build_cipher.
 */
Mac mac_has256_cs;
Mac mac_has256_sc;
/**
 * Fixed from the first exchange hash and used in every later key derivation; 32 bytes long, zero
 * past a 20-byte SHA-1 hash.
 */
private byte[] ssh2_session_id;

/**
 * Credentials set from outside; ssh_password is cleared each time it is sent, so husk_ssh_password
 * keeps a copy for the password-method retry after keyboard-interactive fails.
 */
public String ssh_password=null;
public String ssh_user=null;
String husk_ssh_password;
boolean has_mlkem=false;

private byte[] keyspace;



/**
 * Layout of data: 4-byte length at 0, padding length at 4, type at 5. For outgoing packets length
 * is the payload size (type plus body) and body_p is 5; for incoming packets length is the whole
 * packet without the MAC and body_p is 6.
 */
class Packet {
  public long crc;
  public int type, length; // remote (send to server) length!
  public int body_p; // start of body. first byte = 0;
  public byte[] data;
}


/**
 * Creates the secure random source, parses both moduli as hex and allocates the two packet
 * buffers; nothing is sent until the first server packet arrives.
 */
public ssh(MySessionActivity tn)
{
  this.tn = tn;
  // Secure source: the DH private exponent and the KEXINIT cookie come from here
  my_random = new SecureRandom();
  primtal_2 = new BigInteger("ffffffffffffffffc90fdaa22168c234c4c6628b80dc1cd129024e088a67cc74020bbea63b139b22514a08798e3404ddef9519b3cd3a431b302b0a6df25f14374fe1356d6d51c245e485b576625e7ec6f44c42e9a637ed6b0bff5cb6f406b7edee386bfb5a899fa5ae9f24117c4b1fe649286651ece65381ffffffffffffffff", 16);
  primtal_14 = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
  pktin = new Packet();
  pktout = new Packet();
  pktin.data = new byte[MAX_SSH_LENGTH];
  pktout.data = new byte[MAX_SSH_LENGTH];
}
 
/**
 * Every protocol error path and every server channel close or open failure ends here, handing the
 * message to the activity.
 */
void ssh_close()
{
  tn.ssh_close("SSH session has been closed");
}

/**
 * Formats the low byte of a as two lowercase hex digits: adding 0x30 maps 0..9 to '0'..'9' and
 * adding 0x57 maps 10..15 to 'a'..'f'. For 0x1AB the low byte 0xAB gives b1 = 10 -> 'a' and b2 =
 * 11 -> 'b', so the result is "ab".
 */
public String tohex(int a)
{
  a=(a&0x000000FF); 
  int b1=a >> 4;
  int b2=a & 0x0F; 
  char[] x=new char[2];
  if (b1<=9)
  {
    b1+=0x30;
    x[0]=(char) b1;
  }
  else
  {
    b1+=0x57;
    x[0]=(char) b1;
    
  }

  if (b2<=9)
  {
      b2+=0x30;
      x[1]=(char) b2;
  }
  else
  {
      b2+=0x57;
      x[1]=(char) b2;
  }
  return   new String(x);
   }

/**
 * Drops back to unencrypted framing, restarts the outgoing MAC sequence and the receive window at
 * 16000, and clears both waits; the incoming sequence is reset in init_ssh2 instead.
 */
public void reset_cipher()
{
  outg_mac_sequence = 0;
  cipher2 = false; 
  my_window = 16000;
  ssh2_wait_channel_success = false;
  wait_ssh2_msg_newkeys = false;
}


/**
 * Decrypts the first 8 bytes in place once encryption is on, so the caller can read the packet
 * length; ssh_gotdata_ssh2 decrypts only from offset 8 onwards, so these bytes are decrypted here
 * and nowhere else.
 */
public void get_first_8_bytes_with_cipher(byte[] buffer)
{
  if (cipher2)
  {
    if (param_encryption == 4)
      aes.aes128_decrypt(buffer,0,8);
    else
      arcfour.decrypt_rc4(buffer,0,8);
  }
}


/**
 * Seeds both base hashes with the two version lines, each cut at its first CR or LF, and resets
 * sequence numbers and cipher state. The exchange hash takes the client's version before the
 * server's, so the first argument must be the client's line. first_key_exchange is set so that the
 * next NEWKEYS fixes the session id.
 */
public void init_ssh2(byte[] recived_buffer,byte[] iuret_recived_buffer,int iuret)
{
  int i=0;
  exhashbase = new sha1();
  exhashbase_256 = new sha1();
  boolean all_ok=false;
  // If neither CR nor LF occurs, the whole buffer is hashed as the version line.
  while ((i<recived_buffer.length)&&(!all_ok))
  {
    if ((recived_buffer[i]==13)||(recived_buffer[i]==10)) all_ok=true;
    else
    i++;
  }
   exhashbase.sha_string(recived_buffer, 0, i);
   exhashbase_256.sha_string_256(recived_buffer, 0, i);
  i=0;
  all_ok=false;
  // iuret limits how much of the second buffer is searched, besides its array length.
  while ((i<iuret)&&(!all_ok)&&(i<iuret_recived_buffer.length))
  {
    if ((iuret_recived_buffer[i]==13)||(iuret_recived_buffer[i]==10)) all_ok=true;
    else
    i++;
  }
	exhashbase.sha_string(iuret_recived_buffer, 0, i);
  exhashbase_256.sha_string_256(iuret_recived_buffer, 0, i);

  ing_mac_sequence = 0;
  outg_mac_sequence=0;
  first_key_exchange = true;
  
  reset_cipher();
  ssh2_shell_online = false;
  cipher2 = false;
}





/**
 * Big-endian 32-bit read; values of 0x80000000 and above come back negative, which
 * ssh2_pkt_getstring relies on to reject lengths.
 */
public int get32(byte[] buffer,int offset)
{
  return 
      ((buffer[offset+0]&0x000000FF)<<24)|
      ((buffer[offset+1]&0x000000FF)<<16)|
      ((buffer[offset+2]&0x000000FF)<<8)|
      (buffer[offset+3]&0x000000FF);
   
}

/**
 * Big-endian 32-bit write; the caller must leave 4 bytes of room at offset.
 */
private void put32 (byte[]  buffer,int offset,int value)
{
  buffer[offset+0]=(byte) ((value & 0xFF000000)>>24);
  buffer[offset+1]=(byte) ((value & 0x00FF0000)>>16);
  buffer[offset+2]=(byte) ((value & 0x0000FF00)>>8);
  buffer[offset+3]=(byte) (value & 0x000000FF);
}

private int add_a_int32(byte []   b,int p,int value)
{
  put32(b,p,value);
  return p+4;
}


private byte[] StrToByteArray(String str) {
  // getBytes uses the platform default charset, so non-ASCII user names and passwords are encoded
  // with it.
  return str.getBytes();
 }






/**
 * Writes an SSH string (4-byte length, then the bytes) and returns the offset just past it; null
 * becomes a zero-length string. For "session" at p = 6 the length 7 goes to 6..9, the text to
 * 10..16, and 17 is returned.
 */
private int add_a_string(byte []   b, int p,String value)
{
  byte sl[]=null;
  int vl=0;
  if (value!=null)
  {
    sl=StrToByteArray(value);
    vl=sl.length;
  }
  p=add_a_int32(b,p,vl);
   for (int i=0;i<vl;i++)
       b[i+p]=sl[i];
    return vl+p;
}


private byte random_byte()
{
         // nextInt(256) gives 0..255, cast to a signed byte; used for padding, the KEXINIT cookie
         // and the DH exponent.
         return (byte) ((my_random.nextInt(256) & 0xff ));
}

/**
 * Finishes and sends pktout: it chooses padding so that header, payload and padding fill whole
 * blocks (16 bytes for AES, 8 otherwise) with at least 4 padding bytes and at least 16 bytes in
 * total. It then writes the length field, appends the MAC once encryption is on, encrypts
 * everything before the MAC and sends it.
 */
private void s_wrpkt_ssh2()
{
  

	byte padmax;

  if (param_encryption == 4)
  {
    // With AES and a 10-byte payload: (10+5)%16 = 15 gives padmax = 1, raised to 17; the packet is
    // 5+10+17 = 32 bytes and the length field holds 28.
    padmax = (byte) (16 - ((pktout.length + 5) % 16));
    if (padmax<4)
    {
      padmax+=16;
    }
    if (padmax+5+pktout.length<16) padmax+=16;
  }
  else 
  {
    padmax = (byte) (8 - ((pktout.length + 5) % 8));
    if (padmax<4)
    {
      padmax+=8;
    }
    if (padmax+5+pktout.length<16) padmax+=8;
  }
  pktout.data[4] = padmax;
  for (int i=0;i<padmax;i++)
  {
      pktout.data[5+pktout.length+i]=random_byte();
  }
   // macpos is the end of the padding; the length field does not count its own 4 bytes, hence len
   // = macpos - 4.
   int macpos = 5 + pktout.length + padmax;
   int len = macpos - 4;
    pktout.data[0] = (byte) ((len >> 24) & 0xFF);
  pktout.data[1] = (byte) ((len >> 16) & 0xFF);
  pktout.data[2] = (byte) ((len >> 8) & 0xFF);
  pktout.data[3] = (byte) ((len) & 0xFF);
   mac_len = 0;

  if (cipher2)
  {
    mac_len = 20;
    if (has_hmac_sha256) mac_len=32;
    // The MAC covers the sequence number and the plaintext bytes 0..macpos and is stored right
    // after them, before encryption, so it is sent unencrypted.
    sha1_generate(pktout.data,macpos,outg_mac_sequence);
   }
   // Counts every packet sent, before and after keys are on, matching the peer's view of the
   // sequence number.
   outg_mac_sequence++;
  savedata("PC (not crypted) ",pktout.data,0,len);
  if (cipher2)
  {
    if (param_encryption == 4)
    {
      // Only len+4 bytes, the packet without its MAC, are encrypted.
      aes.aes128_encrypt(pktout.data,0,len+4);
      savedata("PC RAW ",pktout.data,0,len+4+mac_len);
      tn.ssh_send_to_net(pktout.data, len+4+mac_len);
    }
    else
    {
      arcfour.encrypt_rc4(pktout.data,0,len+4);
      savedata("PC RAW ",pktout.data,0,len+4+mac_len);
      tn.ssh_send_to_net(pktout.data, len+4+mac_len);
    }
  }
  else
      tn.ssh_send_to_net(pktout.data, len+4+mac_len);
}

/**
 * Sets the payload length and writes the type byte at offset 5. Callers often call it once with a
 * placeholder length, write fields from offset 6, then call it again with p - body_p so the length
 * matches what was written.
 */
private void s_wrpkt_start_ssh2(int type,int maxlen)
{
  pktout.length=maxlen;
  pktout.type=type;
   pktout.body_p = 5;
  pktout.data[pktout.body_p]=(byte) type;
}

/**
 * Wraps il bytes of terminal input as CHANNEL_DATA for the server's channel; the payload is the
 * type (1), the channel (4), the string length (4) and the data, hence il+9.
 */
public boolean ssh2_send_it(byte[] data,int il)
{
  savedata("PC ASCII data",data,0,il);
  s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_DATA,il+9);
  int p=pktout.body_p+1;
  p=add_a_int32(pktout.data,p,ssh2_server_channel);
  put32(pktout.data,p,il);
  p=p+4;
  for (int i=0;i<il;i++)
    pktout.data[p+i]=data[i];
  s_wrpkt_ssh2();
  return true;
}


public void send_keepalive()
{
  Log.e("alex", "SSH keep alive from client");
  s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST,2);
  int p=pktout.body_p+1;
  p=add_a_int32(pktout.data,p,ssh2_server_channel);
  p=add_a_string(pktout.data, p, "keepalive@openssh.com");
  pktout.data[p++] = (byte) 1;
  // Second call sets the real payload length now that the fields have been written.
  s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST,(p)-pktout.body_p);
  s_wrpkt_ssh2();
}


/**
 * Handles one complete received packet of iuret bytes, MAC included: it copies the packet into
 * pktin, decrypts it past byte 8, checks length and MAC, and then acts on the message type. A
 * packet whose MAC fails is dropped without advancing the incoming sequence.
 */
public void ssh_gotdata_ssh2(byte[] buffer, int iuret)
{
  savedata("FROM UNIX (RAW)",buffer,0,iuret);
  int mac_len2=20;
  if (has_hmac_sha256) mac_len2=32;
  if (buffer.length<=4) return;
    
  for (int i=0;i<iuret;i++)
     pktin.data[i]=buffer[i];
  // Decryption covers bytes 8 up to the MAC; packets of 8 plus MAC-length bytes or fewer are left
  // as they are.
  if (iuret > 8 + mac_len2)
  {
    if (cipher2)
       {
           if (param_encryption == 4)
             aes.aes128_decrypt(pktin.data,8,iuret - (8 + mac_len2));
           else
             arcfour.decrypt_rc4(pktin.data,8,iuret - (8 + mac_len2));
           
           savedata("FROM UNIX ",pktin.data,0,iuret);
       }
  }

  // Read from the caller's buffer, whose first 8 bytes already equal pktin.data; pktin.length
  // becomes the size without the MAC, which is where sha1_verify expects the MAC to start.
  long l = get32(buffer,0);
  pktin.length=(int) (l+4);
   if (l+4 >= MAX_SSH_LENGTH) 
    {
      ssh_close();
      return;
      }
  pktin.type=pktin.data[5];
  pktin.body_p = 6;

  boolean verify=true;
  if (cipher2)
  {
     verify = sha1_verify(pktin.data, pktin.length, ing_mac_sequence);
  }

  if (verify)
  {
    ing_mac_sequence += 1;
  
    switch (pktin.type)
    {
      // The server's algorithm offer, also received again on rekey: answered with our own KEXINIT
      // and the start of the key exchange.
      case SSH2_MSG_KEXINIT:
    tn.vt.write("SSH negotiation\n\r");
    tn.terminal.rewrite_screen();
    savedata_string("SSH2_MSG_KEXINIT");
    ssh2_wait_channel_success = false;
    do_kexinit_ssh2();
    break;
      // The classic and hybrid replies share message number 31, so has_mlkem from the last KEXINIT
      // selects the parser.
      case SSH_KEXDH_REPLY:
      savedata_string("SSH_KEXDH_REPLY");
      tn.vt.write("Calculate hash codes\n\r");
      tn.terminal.rewrite_screen();
      if (has_mlkem)
        do_kexdh_hybrid_reply_ssh();  
      else
        do_kexdh_reply_ssh();     
      break;
      case SSH_MSG_DEBUG:
      case SSH2_MSG_IGNORE:
        savedata_string("SSH_MSG_DEBUG");
  
      break;
      case SSH2_MSG_USERAUTH_INFO_REQUEST:
      do_ssh2_password2();
      break;
      case SSH2_MSG_SERVICE_ACCEPT:
    savedata_string("SSH2_MSG_SERVICE_ACCEPT");
    tn.vt.write("Sign on\n\r");
    tn.terminal.rewrite_screen();
    do_ssh2_password(false);
      break;
      // Our NEWKEYS was sent right after the host signature checked out, so the server's NEWKEYS
      // is accepted only then and switches on the new keys; a NEWKEYS arriving at any other time
      // closes the session.
      case SSH2_MSG_NEWKEYS:
    savedata_string("SSH2_MSG_NEWKEYS::");
    if (wait_ssh2_msg_newkeys)
    {
      wait_ssh2_msg_newkeys = false;
      ssh2_build_cipher();
      // Only on the first exchange: the password is copied for a possible retry and ssh-userauth
      // is requested. 0x11 = 17 is the type byte plus the 4-byte length plus 12 letters.
      if (!ssh2_shell_online)
      {
        try_simple_password=true;
        if (ssh_password!=null)
                      husk_ssh_password =new String(ssh_password);
        else
                     husk_ssh_password =null;
        s_wrpkt_start_ssh2(SSH2_MSG_SERVICE_REQUEST,0x11);
              add_a_string(pktout.data, pktout.body_p + 1, "ssh-userauth");
          s_wrpkt_ssh2();
          savedata_string("SSH2_MSG_NEWKEYS has send");
        }
        
      }
      else
    {
      ssh_close();
    }
        
      break;
      case SSH2_MSG_USERAUTH_FAILURE:
        Log.e("alex", "SSH2_MSG_USERAUTH_FAILURE "+try_simple_password);
      // The first failure retries with the password method using the saved copy; a second failure
      // closes the session.
      if (try_simple_password)
      {
        try_simple_password=false;
        ssh_password=husk_ssh_password;
        do_ssh2_password_oldway();
      }
      else
      {
      savedata_string("SSH2_MSG_USERAUTH_FAILURE");
      tn.vt.write("User name and/or password is not valid\n\r");
        Log.e("alex", "test user "+ssh_user);
      tn.terminal.rewrite_screen();
        ssh_close();
        }
        
      break;
      case SSH2_MSG_USERAUTH_BANNER:
      savedata_string("SSH2_MSG_USERAUTH_BANNER");
      break;
      case SSH2_MSG_USERAUTH_SUCCESS:
    savedata_string("SSH2_MSG_USERAUTH_SUCCESS");
    // Opens a session channel with our channel number, an initial window of MY_MAX_WINDOW and a
    // maximum packet size of 16384.
    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN,2);
    int p=pktout.body_p+1;
    p=add_a_string(pktout.data, p, "session");
    p=add_a_int32(pktout.data, p, (int) ssh2_my_channel);
    my_window = MY_MAX_WINDOW;
    p=add_a_int32(pktout.data, p, (int) my_window);
    p=add_a_int32(pktout.data, p, 16384);
    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN,(p)-pktout.body_p);
    s_wrpkt_ssh2();
    break;
    case SSH2_MSG_CHANNEL_OPEN_CONFIRMATION:
    savedata_string("SSH2_MSG_CHANNEL_OPEN_CONFIRMATION");
    ssh2_shell_online = true;
    // Confirmation body: our channel at 6, the server's channel at 10 and its initial window at
    // 14.
    ssh2_server_channel = get32(pktin.data, 10);
    host_window = get32(pktin.data, 14);
    // pty-req with want_reply set, the configured terminal type, 80x24 characters, no pixel size,
    // and a modes string holding one zero byte.
    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST,2);
                  p=pktout.body_p + 1;
    p=add_a_int32(pktout.data, p, ssh2_server_channel);
    p=add_a_string(pktout.data, p, "pty-req");
    pktout.data[p++] = (byte) 1;
    String termtype=     myconfig.hostary[myconfig.param_my_session].termtype;

    p=add_a_string(pktout.data, p, termtype);
     p=add_a_int32(pktout.data, p, 80);
    p=add_a_int32(pktout.data, p, 24);
    p=add_a_int32(pktout.data, p, 0);
     p=add_a_int32(pktout.data, p, 0);
     p=add_a_string(pktout.data, p, "\0");
    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST,(p)-pktout.body_p);
     s_wrpkt_ssh2();
     // The next CHANNEL_SUCCESS is taken as the pty reply and triggers the shell request.
     ssh2_wait_channel_success = true;
     break;
     case SSH2_MSG_CHANNEL_SUCCESS:
    savedata_string("SSH2_MSG_CHANNEL_SUCCESS");
    // Only the first success after pty-req starts the shell; any later success is ignored.
    if (ssh2_wait_channel_success)
    {
      ssh2_wait_channel_success = false;
      s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST,2);
      p=pktout.body_p + 1;
                  p=add_a_int32(pktout.data, p, ssh2_server_channel);
      p=add_a_string(pktout.data, p, "shell");
      pktout.data[p++] = (byte) 1;
      s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST,(p)-pktout.body_p);

      s_wrpkt_ssh2();
      tn.ssh_we_are_online();
    }
      break;
    case SSH2_MSG_CHANNEL_WINDOW_ADJUST:
      savedata_string("SSH2_MSG_CHANNEL_WINDOW_ADJUST");
      break;
    case SSH2_MSG_CHANNEL_DATA:
    case SSH2_MSG_CHANNEL_EXTENDED_DATA:
      savedata_string("SSH2_MSG_CHANNEL_DATA");
      // Data follows the channel (6) and length (10) fields at offset 14; extended data has a type
      // code at 10, so its length is at 14 and its data at 18.
      int p2 = 14;
      long data_length;
      if (pktin.type == SSH2_MSG_CHANNEL_EXTENDED_DATA)
      {
        data_length = get32(pktin.data,14);
        p2=18;	
      }
      else
      data_length = get32(pktin.data,10);
      savedata("VT data window "+my_window,pktin.data,p2,(int)data_length);
      tn.ssh_onterminaldata(pktin.data, p2,(int)data_length);
      my_window = my_window - data_length;
      // When the remaining window drops below half of MY_MAX_WINDOW, the server is granted back
      // exactly what was used: 8000 - 4500 = 3500 < 4000 sends an adjust of 4500 and resets the
      // window to 8000.
      if (my_window<MY_MAX_WINDOW/2)
       {
         savedata_string("SSH2_MSG_CHANNEL_WINDOW_ADJUST");
        s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_WINDOW_ADJUST,2);
                    p=pktout.body_p + 1;
        p=add_a_int32(pktout.data, p, ssh2_server_channel);
        p=add_a_int32(pktout.data, p, (int) (MY_MAX_WINDOW-my_window));
        my_window=MY_MAX_WINDOW;
        s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_WINDOW_ADJUST,p-pktout.body_p);
        s_wrpkt_ssh2();
      }
      
    break;
    case SSH2_MSG_CHANNEL_CLOSE:
      savedata_string("SSH2_MSG_CHANNEL_CLOSE or SSH2_MSG_CHANNEL_FAILURE");
      ssh_close();
      break;

    case SSH2_MSG_CHANNEL_OPEN_FAILURE:       
      savedata_string("SSH2_MSG_CHANNEL_OPEN_FAILURE");
      ssh_close();
    break;
    case SSH2_MSG_CHANNEL_EOF:       
      savedata_string("SSH2_MSG_CHANNEL_EOF");
    break;
    case SSH2_MSG_CHANNEL_REQUEST:     
      Log.e("alex", "keep alive from server");
      // Skips the type and recipient channel to reach the request name; the byte after the name is
      // want_reply, and if it is set the request is refused with CHANNEL_FAILURE (payload 5 = type
      // + channel).
      pktin_read=10;
      ssh2_pkt_getstring();
      if (pktin.data[pktin_read]!=0)
      {
        s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_FAILURE,5);
        add_a_int32(pktout.data, pktout.body_p+1, ssh2_server_channel);
        s_wrpkt_ssh2();
      }

    break;
    case SSH2_MSG_CHANNEL_FAILURE:
      Log.e("alex", "keep alive reply (SSH2_MSG_CHANNEL_FAILURE)");
      break;
    }
  }

}



/**
 * Starts keyboard-interactive authentication with the user, service, method name and empty
 * language and submethods fields; the retry argument does not change the request.
 */
void do_ssh2_password(boolean retry)
{
  s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST,0);
  int p=pktout.body_p + 1;  
  p=add_a_string(pktout.data, p, ssh_user);
  p=add_a_string(pktout.data, p, "ssh-connection");
  p=add_a_string(pktout.data, p, "keyboard-interactive");
  p=add_a_string(pktout.data, p, "");
  p=add_a_string(pktout.data, p, "");
  s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST,(p)-pktout.body_p);
  s_wrpkt_ssh2();

}


/**
 * Answers an INFO_REQUEST: it skips the name, instruction and language strings to reach the prompt
 * count, echoes that count and sends the stored password. The password is cleared after use, so a
 * later request is answered with an empty string.
 */
void do_ssh2_password2()
{

   pktin_read=6;   
   ssh2_pkt_getstring(); 
   ssh2_pkt_getstring(); 
   ssh2_pkt_getstring(); 
  int num_prompts = get32(pktin.data, pktin_read);
    pktin_read +=4;
  s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_INFO_RESPONSE,0);
  String password=null;
  if (ssh_password!=null)
                password=new String(ssh_password);
  ssh_password=null;
   int p2 = pktout.body_p;
  put32(pktout.data, p2 + 1, num_prompts);
  int p3 = p2 + 5;
  // only one response (the password) is sent back
  if (num_prompts > 0)
  {
    p3=add_a_string(pktout.data, p3, password);
  }
  s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_INFO_RESPONSE,(p3)-pktout.body_p);
   s_wrpkt_ssh2();
}

boolean try_simple_password=true;

/**
 * Password method: the FALSE byte (no password change) comes before the password, and the stored
 * password is cleared before sending.
 */
void do_ssh2_password_oldway()
{
  String password=null;
  String username=null;
  
  if (ssh_user!=null)
    username=new String(ssh_user);
  s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST,0);
  
  if (ssh_password!=null)
     password=new String(ssh_password);
  ssh_password=null;
  int p=pktout.body_p + 1;  
  p=add_a_string(pktout.data, p, username);
  p=add_a_string(pktout.data, p, "ssh-connection");
  p=add_a_string(pktout.data, p, "password");
  pktout.data[p++]=(byte) 0;
  p=add_a_string(pktout.data, p, password);
  s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST,(p)-pktout.body_p);
  s_wrpkt_ssh2();

}



/**
 * Reads an SSH string at pktin_read and advances past it; a length with the top bit set returns
 * null and leaves the cursor in place.
 */
private byte[] ssh2_pkt_getstring() {
int length = get32(pktin.data, pktin_read);
  if (length < 0)
      return null;
  pktin_read += 4;
  byte retval[] = new byte[length];
  for (int i = 0; i < length; i++)
      retval[i] = pktin.data[pktin_read+i];
  pktin_read += length;
  return retval;
}


/**
 * Processes the hybrid reply. It reads the host key, server value and signature, then computes the
 * ML-KEM secret from the ciphertext and the X25519 secret from the server's public key, hashing
 * both into K. The exchange hash continues from the version lines and KEXINITs with K_S, Q_C, Q_S
 * and K. Malformed input returns without a reply, and only a bad signature closes the session.
 */
void do_kexdh_hybrid_reply_ssh()
{
  System.out.println("do_kexdh_hybrid_reply_ssh");

  pktin_read=6;
  _hostKey = ssh2_pkt_getstring();
  if (_hostKey == null) return;
  _serverExchangeValue = ssh2_pkt_getstring();
  if (_serverExchangeValue == null) return;
  _signature = ssh2_pkt_getstring();
  if (_signature == null) return;
 
System.out.println("hybreid test "+_serverExchangeValue.length+" "+_mlkemDecapsulator.getEncapsulationLength()+" "+32);

  // server reply = ML-KEM ciphertext followed by the 32 byte X25519 public key
  if (_serverExchangeValue.length != _mlkemDecapsulator.getEncapsulationLength()+32)
  {
    System.out.println("do_kexdh_hybrid_reply_ssh WRONG SIZE");
    return;      
  }

byte[] cipherText = new byte[_mlkemDecapsulator.getEncapsulationLength()];
 for (int i=0; i<_mlkemDecapsulator.getEncapsulationLength(); i++)
 {
cipherText[i] = _serverExchangeValue[i];
 } 

 // Decapsulates the ciphertext with the private key kept since the KEXINIT; the ciphertext is the
 // first getEncapsulationLength bytes of the server value.
 byte[] mlkemSecret = _mlkemDecapsulator.extractSecret(cipherText); 

System.out.println("mlkemSecret size "+mlkemSecret.length+" _mlkemDecapsulator.EncapsulationLength "+_mlkemDecapsulator.getEncapsulationLength()); 
 
  byte[] x25519Secret = new byte[_impl_X25519_agreement.getAgreementSize()];


  // The last 32 bytes of the server value are the server's X25519 public key.
  byte[] serverX25519Key = myTake(_serverExchangeValue,_mlkemDecapsulator.getEncapsulationLength(),32);

  X25519PublicKeyParameters serverPublicKey = new X25519PublicKeyParameters(serverX25519Key, 0);		

			_impl_X25519_agreement.calculateAgreement(serverPublicKey, x25519Secret, 0);
	try {
  
        // K = SHA-256(ML-KEM secret || X25519 secret), in that order.
        _SharedKey=MessageDigest.getInstance("SHA-256").digest(myConcat(mlkemSecret,x25519Secret));
   
     } catch(Exception e) { 
   System.out.println("missong sha256 "+_e.toString());  
   return;   
   }
  
savedata("_SharedKey ",_SharedKey,0,_SharedKey.length);
savedata("_hostKey ",_hostKey,0,_hostKey.length);
savedata("_clientExchangeValue C_INIT ",_clientExchangeValue,0,_clientExchangeValue.length);
savedata("_serverExchangeValue S_REPLY",_serverExchangeValue,0,_serverExchangeValue.length);
exhash.sha_string_256(_hostKey,0,_hostKey.length);
exhash.sha_string_256(_clientExchangeValue,0,_clientExchangeValue.length);
exhash.sha_string_256(_serverExchangeValue,0,_serverExchangeValue.length);
exhash.sha_string_256(_SharedKey,0,_SharedKey.length);
exchange_hash= exhash.sha256.digest();
 
 savedata("exchange hash(32) ",exchange_hash,0,exchange_hash.length);
  if (!host_signature_ok(_hostKey,_signature,exchange_hash))
  {
    ssh_close();
    return;
  }
 
 System.out.println("do_kexdh_hybrid_reply_ssh done size "+exchange_hash.length); 
 
  // NEWKEYS has no body, so the payload is the type byte alone.
  s_wrpkt_start_ssh2(SSH2_MSG_NEWKEYS,1);
  s_wrpkt_ssh2();
wait_ssh2_msg_newkeys = true;
 }



/**
 * Classic reply: K_S, f and the signature. It computes K = f^x mod p and extends the hash with
 * K_S, e, f and K as mpints, finishing with SHA-256 when group14-sha256 was offered and SHA-1
 * otherwise.
 */
void do_kexdh_reply_ssh()
{
  BigInteger f;
  pktin_read=6;
  byte[] svk=ssh2_pkt_getstring();  
  if (svk == null) return;
  byte[] f_bytes=ssh2_pkt_getstring();
  f=new BigInteger(1,f_bytes);  
  byte[] sig=ssh2_pkt_getstring(); 
  // Repeats the modulus choice made for e in do_kexinit_ssh2; the two must stay in step or K will
  // not match the server's.
  if ((param_encryption==4)&&(!only_prime2))
    _k=f.modPow(_x,  primtal_14);
  else
    _k=f.modPow(_x,  primtal_2);

  savedata_string("SSH_KEXDH_REPLY TEST 1");

  exhash.sha_string(svk, 0, svk.length);
  sha_mpint(exhash,_e);
  sha_mpint(exhash,f);
  sha_mpint(exhash,_k);
  if (has_sha256) 
    exchange_hash= exhash.sha256.digest();
  else  
    exchange_hash=exhash.shafinal();
  if (!host_signature_ok(svk,sig,exchange_hash))
  {
    ssh_close();
    return;
  }
   
  s_wrpkt_start_ssh2(SSH2_MSG_NEWKEYS,1);
  s_wrpkt_ssh2();
  wait_ssh2_msg_newkeys = true;
  
  
}




// the server's signature over the exchange hash with its host key, in the host key algorithm offered
// (key: string "ssh-rsa", mpint e, mpint n; signature: string algorithm, string blob)
boolean host_signature_ok(byte[] key,byte[] sig,byte[] hash)
{
  // Key blob: the string "ssh-rsa" takes 4+7 = 11 bytes, so e starts at 11 and n at 11+4+e.length;
  // the signature blob has its name at 0 and the signature at 4+name.length. Any parse error,
  // including a null from getstring, throws and yields false.
  try {
    byte[] name=getstring(sig,0);
    // The signature algorithm must equal the name offered in our KEXINIT, while the key type is
    // ssh-rsa either way.
    String alg=has_rsa_sha_256 ? SERVER_HOST_KEY_ALGORITME256 : SERVER_HOST_KEY_ALGORITME;
    if (!new String(getstring(key,0)).equals(SERVER_HOST_KEY_ALGORITME) || !new String(name).equals(alg)) return false;
    byte[] e=getstring(key,11);
    byte[] n=getstring(key,15+e.length);
    Signature v=Signature.getInstance(has_rsa_sha_256 ? "SHA256withRSA" : "SHA1withRSA");
    v.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1,n),new BigInteger(1,e))));
    v.update(hash);
    return v.verify(getstring(sig,4+name.length));
  } catch(Exception ex) {
    return false;
  }
}

  /**
   * Returns a || b; when one side is null or empty the other array itself is returned rather than
   * a new one.
   */
  byte[] myConcat(byte[] a,byte[] b)
  {
    byte[] c;
    if ((a==null)||(a.length==0)) return b;
    if ((b==null)||(b.length==0)) return a;
    c = new byte[a.length+b.length];
    
     for (int i=0; i<a.length; i++)
         c[i] = a[i];
    for (int i=0; i<b.length; i++)
         c[i+a.length] = b[i];
    return c;
  }

  /**
   * Returns il bytes of a from offset, or a itself when that range is the whole array.
   */
  public static byte[] myTake(byte[] a,int offset,int il)
  {
       byte[] c;
       if (il == 0) return new byte[0];
       if ((offset==0) && (a.length==il)) return a;
       c = new byte[il];
       
        for (int i=0; i<il; i++)
            c[i] = a[i+offset];
       return c;
      
    }

/**
 * Reads an SSH string at offset; returns null when fewer than 5 bytes remain from offset or when
 * the length is outside 1..32768.
 */
byte[]  getstring(byte[] buffer,int offset)
{
       if (buffer.length<= offset+4) return null;
       int sl=get32(buffer,offset);
       if ((sl>32*1024) || (sl<1)) return null;
       byte[] value=new byte[sl];
       for (int i=0;i<sl;i++) value[i]=buffer[i+offset+4];
       return value;
}


/**
 * Compares over b1's length and returns b2[i] - b1[i] for the first differing signed byte, or 0.
 */
public int memcmp(byte[] b1,byte[] b2)
{
    int v=0;
    for (int i=0;i<b1.length;i++)
    {
       v = b2[i]; 
       v = v - b1[i];
       if (v!=0) return v;
    }
    return v;
  }


/**
 * Same comparison over il bytes from the given offsets.
 */
public int memcmp(byte[] b1,int b1o,byte[] b2,int b2o,int il)
{
    int v=0;
    for (int i=0;i<il;i++)
    {
       v = b2[i+b2o]; 
       v = v - b1[i+b1o];
       if (v!=0) return v;
    }
    return v;
  }


/**
 * True when the first string in data is "ssh-dss".
 */
boolean dss_newkey(byte[] data,int p){
   byte[] e = getstring(data,0);
   if (e==null) return false;
   byte[] ssh_dss=StrToByteArray("ssh-dss");
   
   return memcmp(e,ssh_dss)==0;
}


  /**
   * True when all of s1 appears in data at POS, checking each index against data's length.
   */
  boolean er_ens(byte[] s1,byte[] data,int POS)
  {
      int i=0;
      for (i=0; i<s1.length;i++)
      {
           if ((POS+i<data.length)&&(s1[i]==data[POS+i]))
                 continue;
              else
                 break;
      }
      return (i == s1.length);
  }
  
/**
 * Plain substring search for the name in the first maxlen bytes, whatever name-list it sits in.
 * For "aes128-ctr" (10 bytes) and maxlen 300, start positions 0..289 are tried.
 */
boolean lookup(String il_pa_server, byte[] buffer, int maxlen)
{
    if (il_pa_server==null) return false;

    maxlen = maxlen - il_pa_server.length();
    byte[] bb=StrToByteArray(il_pa_server);
    for (int xx = 0;xx < maxlen;xx++)
    {
        if (er_ens(bb, buffer, xx))
        {
            return true;
        }
    }
    return false;
}


boolean ssh2_wait_channel_success = false;
boolean wait_ssh2_msg_newkeys = false;

 
private final int STATE_INIT=0;
private final int STATE_WAIT_SMSG_SUCCESS=1;
private final int STATE_WAIT_SIGNON=2;
private final int STATE_WAIT_PASSWORD=3;
private final int STATE_WAIT_PTY=4;
private final int STATE_DATA=5;


/**
 * Receive window granted at channel open and restored by each window adjust.
 */
private final int MY_MAX_WINDOW=8000;

/**
 * Classic and hybrid exchanges share message numbers 30 and 31, so one INIT and one REPLY constant
 * serve both.
 */
private final int SSH_MSG_KEX_HYBRID_INIT = 30;
private final int SSH_KEXDH_REPLY = 31;


private final int SSH_SMSG_PUBLIC_KEY=2; 
private final int SSH_CMSG_SESSION_KEY=3;
private final int SSH_CMSG_USER=4;
private final int SSH_CMSG_AUTH_PASSWORD=9;
private final int SSH_CMSG_REQUEST_PTY=10;
private final int SSH_CMSG_EXEC_SHELL=12;
private final int SSH_CMSG_STDIN_DATA=16;
private final int SSH_SMSG_STDOUT_DATA=17;
private final int SSH_SMSG_STDERR_DATA=18;
private final int SSH_SMSG_SUCCESS=14;
private final int SSH_SMSG_FAILURE=15;
private final int SSH_SMSG_EXITSTATUS=20;
private final int SSH_CMSG_EXIT_CONFIRMATION=33;
private final int SSH_MSG_DISCONNECT=1;		
private final int SSH_MSG_IGNORE=32;
private final int SSH_MSG_DEBUG=36;


private final int SSH_CMSG_AUTH_TIS=39;

private final int SSH_SMSG_AUTH_TIS_CHALLENGE=40;
private final int SSH_CMSG_AUTH_TIS_RESPONSE=41;

private final int SSH2_MSG_USERAUTH_INFO_REQUEST=60;
private final int SSH2_MSG_USERAUTH_INFO_RESPONSE=61;

private final int SSH_AUTH_TIS=5;
private final int SSH2_MSG_KEXINIT=20;
private final int SSH_MSG_KEXDH_INIT=SSH_MSG_KEX_HYBRID_INIT;
private final int SSH2_MSG_NEWKEYS=21; 
private final int SSH2_MSG_IGNORE=2;
private final int SSH2_MSG_SERVICE_REQUEST=5;
private final int SSH2_MSG_SERVICE_ACCEPT=6;
private final int SSH2_MSG_USERAUTH_REQUEST=50;
private final int SSH2_MSG_USERAUTH_FAILURE=51;
private final int SSH2_MSG_USERAUTH_SUCCESS=52;
private final int SSH2_MSG_USERAUTH_BANNER=53;
private final int SSH2_MSG_USERAUTH_PASSWD_CHANGEREQ=60;
private final int SSH2_MSG_CHANNEL_OPEN=90;
private final int SSH2_MSG_CHANNEL_OPEN_CONFIRMATION=91;
private final int SSH2_MSG_CHANNEL_OPEN_FAILURE=92;
private final int SSH2_MSG_CHANNEL_WINDOW_ADJUST=93;
private final int SSH2_MSG_CHANNEL_DATA=94;
private final int SSH2_MSG_CHANNEL_EXTENDED_DATA=95;
private final int SSH2_MSG_CHANNEL_EOF=96;
private final int SSH2_MSG_CHANNEL_CLOSE=97;
private final int SSH2_MSG_CHANNEL_REQUEST=98;
private final int SSH2_MSG_CHANNEL_SUCCESS=99;
private final int SSH2_MSG_CHANNEL_FAILURE=100;


/**
 * The server's channel number from OPEN_CONFIRMATION; every channel message we send is addressed
 * to it.
 */
public int ssh2_server_channel=0;
private long outg_mac_sequence=0;
private int mac_len=0;
/**
 * Set once keys are built; turns encryption and MAC on for both directions.
 */
public boolean cipher2=false;
long ing_mac_sequence=0;
boolean first_key_exchange = false;
boolean ssh2_shell_online=false;

long my_window=16000; //flow control
/**
 * Our channel number, sent in CHANNEL_OPEN.
 */
long ssh2_my_channel=27;
private  aes128 aes = new aes128();
private rc4 arcfour = new rc4();
private boolean has_rsa_sha_256=false;
boolean has_sha256=false;
public boolean has_hmac_sha256=false;
private  int host_window=0;

public boolean has_aes128; 


boolean only_prime2=false;
long timex=0;

String KEX_MLKEM="mlkem768x25519-sha256";
String KEX_ALGORITME_1="diffie-hellman-group1-sha1";
String KEX_ALGORITME_14="diffie-hellman-group14-sha1";
String KEX_ALGORITME_14_256="diffie-hellman-group14-sha256";
String SERVER_HOST_KEY_ALGORITME="ssh-rsa";
String SERVER_HOST_KEY_ALGORITME256="rsa-sha2-256";
String ENCRYPT_3DES = "3des-cbc";
String ENCRYPT_BLOWFISH="blowfish-cbc";
String ENCRYPT_ARCFOUR="arcfour";
String MAC_ALGO="hmac-sha1";
String MAC_ALGO256="hmac-sha2-256";
String COMPRESS_ALGO="none";
String ENCRYPT_AES128="aes128-ctr"; 

/**
 * Cipher selector: 4 chooses AES-128, 3 (the default) RC4, and 0..2 other names in KEXINIT;
 * framing and receiving use AES for 4 and RC4 for every other value.
 */
int param_encryption=3;




/**
 * Detects offered algorithms by substring search in the server's KEXINIT and sends our own KEXINIT
 * with one name per list. It feeds both KEXINIT payloads into the exchange hash, then sends the
 * key-exchange init: the ML-KEM-768/X25519 value when the hybrid method is offered, otherwise a DH
 * public value.
 */
void do_kexinit_ssh2()
{
  has_mlkem=lookup("mlkem768x25519-sha256",pktin.data,pktin.length);
  has_hmac_sha256=lookup("hmac-sha2-256",pktin.data,pktin.length);
  has_rsa_sha_256=lookup("rsa-sha2-256",pktin.data,pktin.length);
  has_aes128=lookup("aes128-ctr",pktin.data,pktin.length);
  has_sha256=lookup(KEX_ALGORITME_14_256,pktin.data,pktin.length);
  Log.e("alex", "server says has_hmac_sha256 = "+has_hmac_sha256);
  Log.e("alex", "server says has_rsa_sha_256 = "+has_rsa_sha_256);
  Log.e("alex", "server says has_aes128 = "+has_aes128);
  Log.e("alex", "server says has_sha256 = "+has_sha256);
  Log.e("alex", "server says mlkem768x25519 = "+has_mlkem);
  if (has_mlkem)
   {  
     // The hybrid method forces AES and SHA-256, so later framing, hashing and key derivation take
     // their SHA-256 paths.
     param_encryption=4;
     has_sha256=true; 
     s_wrpkt_start_ssh2(SSH2_MSG_KEXINIT,0); 
    int p= pktout.body_p+1;  
    // 16-byte random cookie.
    for (int i=0; i<16;i++)
        pktout.data[p+i]=random_byte();   
    p=p+16;
    p=add_a_string(pktout.data,p,KEX_MLKEM);
    if (has_rsa_sha_256)
       p=add_a_string(pktout.data,p,SERVER_HOST_KEY_ALGORITME256);
     else
       p=add_a_string(pktout.data,p,SERVER_HOST_KEY_ALGORITME);
      p=add_a_string(pktout.data,p,ENCRYPT_AES128);
      p=add_a_string(pktout.data,p,ENCRYPT_AES128);
     if (has_hmac_sha256)
       p=add_a_string(pktout.data,p,MAC_ALGO256);
     else
       p=add_a_string(pktout.data,p,MAC_ALGO);
     if (has_hmac_sha256)
       p=add_a_string(pktout.data,p,MAC_ALGO256);
     else  
       p=add_a_string(pktout.data,p,MAC_ALGO);
      p=add_a_string(pktout.data,p,COMPRESS_ALGO);
      p=add_a_string(pktout.data,p,COMPRESS_ALGO);
     // 13 zero bytes: two empty language lists of 4 bytes each, first_kex_packet_follows = false,
     // and the 4-byte reserved field.
     for (int i=0;i<13;i++)
        {
        pktout.data[p]=0;
        p++;
        }
         
      
    wait_ssh2_msg_newkeys = false;
    // The exchange hash starts from the version-line state and then takes I_C (our payload from
    // the type byte) and I_S (the server payload).
    exhash.sha256=exhashbase_256.sha256;
    exhash.sha_string_256(pktout.data, 5, p - pktout.body_p);
    // pktin.length includes the 4-byte length field, so the server payload is pktin.length minus 5
    // header bytes minus the padding length at byte 4.
    exhash.sha_string_256(pktin.data, 5, pktin.length - (5 + pktin.data[4]));
    s_wrpkt_start_ssh2(SSH2_MSG_KEXINIT,p-pktout.body_p);
    s_wrpkt_ssh2();
     s_wrpkt_start_ssh2(SSH_MSG_KEXDH_INIT,0); 
    p = pktout.body_p;

System.out.println("MAYA 1");
     try {   
  SecureRandom r = new SecureRandom();
  MLKEMKeyPairGenerator mlkemKeyGen = new MLKEMKeyPairGenerator();
  mlkemKeyGen.init(new MLKEMKeyGenerationParameters(r, MLKEMParameters.ml_kem_768));

  AsymmetricCipherKeyPair kp = mlkemKeyGen.generateKeyPair();
  _mlkemDecapsulator = new MLKEMExtractor((MLKEMPrivateKeyParameters)kp.getPrivate());
  byte[] mlkemEncaps = ((MLKEMPublicKeyParameters)kp.getPublic()).getEncoded();
  
  X25519KeyPairGenerator xgen = new X25519KeyPairGenerator();
		xgen.init(new X25519KeyGenerationParameters(new SecureRandom()));
		
		AsymmetricCipherKeyPair kp2 = xgen.generateKeyPair();
		byte[] x25519Encaps = ((X25519PublicKeyParameters)kp2.getPublic()).getEncoded();
		_impl_X25519_agreement = new X25519Agreement(); 
		_impl_X25519_agreement.init(kp2.getPrivate());

   // C_INIT = ML-KEM public key followed by the X25519 public key
   _clientExchangeValue = myConcat(mlkemEncaps,x25519Encaps);
System.out.println("ALEX _clientExchangeValue "+_clientExchangeValue.length+" "+mlkemEncaps.length+" "+x25519Encaps.length);   

    put32(pktout.data, p+1,_clientExchangeValue.length); 

    for (int i=0;i<_clientExchangeValue.length;i++)
            pktout.data[p+5+i]=_clientExchangeValue[i];

   s_wrpkt_start_ssh2(SSH_MSG_KEXDH_INIT,_clientExchangeValue.length+5);   
   
    s_wrpkt_ssh2();

        } catch(Exception e) { 
   System.out.println("crypto fun bug "+e.toString());  
          System.out.println("crypto fun bug "+e.toString());  
     } 
  
   }
   else
   {
     // Without the hybrid method, AES is chosen whenever aes128-ctr was offered; otherwise
     // param_encryption keeps its value.
     if (has_aes128) param_encryption=4;
     s_wrpkt_start_ssh2(SSH2_MSG_KEXINIT,0); 
      int p= pktout.body_p+1;  
      for (int i=0; i<16;i++)
        pktout.data[p+i]=random_byte();      
      p=p+16;
      // Group 14, with SHA-256 if offered, goes with AES; every other case uses group1.
      if (param_encryption==4 && (!only_prime2))
      {
      if (has_sha256)
        p=add_a_string(pktout.data,p,KEX_ALGORITME_14_256);
      else
        p=add_a_string(pktout.data,p,KEX_ALGORITME_14);
      }
      else
         p=add_a_string(pktout.data,p,KEX_ALGORITME_1);
      
      
      if (has_rsa_sha_256)
         p=add_a_string(pktout.data,p,SERVER_HOST_KEY_ALGORITME256);
      else
         p=add_a_string(pktout.data,p,SERVER_HOST_KEY_ALGORITME);
      
      // The same cipher name fills both the client-to-server and the server-to-client lists.
      for (int i=0;i<2;i++)
      {
      switch  (param_encryption)
           {
             case 0:
             case 1:
              p=add_a_string(pktout.data,p,ENCRYPT_3DES);
                break;
              case 2:
              p=add_a_string(pktout.data,p,ENCRYPT_BLOWFISH);
              break;
              case 3:
              p=add_a_string(pktout.data,p,ENCRYPT_ARCFOUR); 
              break;
              case 4:
              p=add_a_string(pktout.data,p,ENCRYPT_AES128); 
              break;
            }
      }
     
     if (has_hmac_sha256)
       p=add_a_string(pktout.data,p,MAC_ALGO256);
     else  
       p=add_a_string(pktout.data,p,MAC_ALGO);

     if (has_hmac_sha256)
       p=add_a_string(pktout.data,p,MAC_ALGO256);
     else  
       p=add_a_string(pktout.data,p,MAC_ALGO);      

     p=add_a_string(pktout.data,p,COMPRESS_ALGO);
     p=add_a_string(pktout.data,p,COMPRESS_ALGO);
    for (int i=0;i<13;i++)
        {
        pktout.data[p]=0;
        p++;
        }
    wait_ssh2_msg_newkeys = false;
    if (has_sha256) 
      exhash.sha256=exhashbase_256.sha256;
      else  
        exhash.Copy(exhashbase);
     if (DEBUG) savedata("TEST DATA ",pktout.data,5,p - pktout.body_p);
    
    exhash.sha_string(pktout.data, 5, p - pktout.body_p);
    exhash.sha_string(pktin.data, 5, pktin.length - (5 + pktin.data[4]));
    s_wrpkt_start_ssh2(SSH2_MSG_KEXINIT,p-pktout.body_p);
    s_wrpkt_ssh2();
    // the private exponent: 256 bits, at least twice the strength of either group (112 bits for group 14)
    byte tb[] = new byte[32];
    for (int i=0;i<32;i++)  
        tb[i] = random_byte();
  
    // e = 2^x mod p, using the same modulus choice as do_kexdh_reply_ssh.
    BigInteger g = new BigInteger("2",16);
    _x=new BigInteger(1,tb); // random nummber
    if ((param_encryption==4)&&(!only_prime2))
      _e=g.modPow(_x,  primtal_14);
     else
    _e=g.modPow(_x, primtal_2);
  
    
    if (DEBUG) savedata_string("_x = "+_x.toString(16));
    if (DEBUG) savedata_string("_e = "+_e.toString(16));
    
    
    s_wrpkt_start_ssh2(SSH_MSG_KEXDH_INIT,0); 
    p=pktout.body_p;
    // toByteArray already gives the mpint body, so it is written as a string with its length at 6
    // and its bytes from 10.
    byte[] e2=_e.toByteArray();
    put32(pktout.data, p+1,e2.length); 
  
    for (int i=0;i<e2.length;i++)
            pktout.data[p+5+i]=e2[i];
    s_wrpkt_start_ssh2(SSH_MSG_KEXDH_INIT,e2.length+5);   
    s_wrpkt_ssh2();
    }

}


/**
 * Derives keys from K, H and the session id using the letters 'A'..'F' (0x41..0x46): A/B are the
 * IVs, C/D the cipher keys and E/F the MAC keys, client-to-server before server-to-client. The
 * first call also fixes H as the session id, and cipher2 switches both directions on.
 */
void ssh2_build_cipher()
{
   
  if (first_key_exchange)
  {
    first_key_exchange = false;
    // Copies at most 32 bytes; a 20-byte SHA-1 hash leaves the last 12 zero, and the SHA-1 path of
    // ssh2_mkkey reads only the first 20.
    ssh2_session_id=new byte[0x20];
    for (int i = 0; (i < 0x20) && (i < exchange_hash.length); i++)
        ssh2_session_id[i] = exchange_hash[i];

  }
  cipher2=true;
 keyspace=new byte[140];

  if (has_mlkem)
  { 
     
   keyspace=ssh2_mkkey_mlkem(_SharedKey,exchange_hash,ssh2_session_id,(byte) ('C'));
   savedata("C is",keyspace,0,20);
   aes.aes128_cskey(keyspace);
  keyspace=ssh2_mkkey_mlkem(_SharedKey,exchange_hash,ssh2_session_id,(byte) ('D'));
  aes.aes128_sckey(keyspace);
  keyspace=ssh2_mkkey_mlkem(_SharedKey,exchange_hash,ssh2_session_id,(byte) ('A'));
  aes.aes128_csiv(keyspace);
  keyspace=ssh2_mkkey_mlkem(_SharedKey,exchange_hash,ssh2_session_id,(byte) ('B'));
  aes.aes128_sciv(keyspace);
  
try {
  keyspace=ssh2_mkkey_mlkem(_SharedKey,exchange_hash,ssh2_session_id,(byte) 'E');
  // The HMAC-SHA256 keys are the first 32 bytes of the E and F outputs.
  byte[] sharkey_client_server = new byte[0x20];
  for (int i = 0; (i < 0x20) && (i < keyspace.length); i++)
        sharkey_client_server[i] = keyspace[i];

   mac_has256_cs= Mac.getInstance("HmacSHA256");
  SecretKeySpec key = new SecretKeySpec(sharkey_client_server, "HmacSHA256");
  mac_has256_cs.init(key);
  keyspace=ssh2_mkkey_mlkem(_SharedKey,exchange_hash,ssh2_session_id,(byte) 'F');
    byte[] sharkey_server_client = new byte[0x20];
  for (int i = 0; (i < 0x20); i++)
        sharkey_server_client[i] = keyspace[i];
 mac_has256_sc= Mac.getInstance("HmacSHA256");
  SecretKeySpec key2 = new SecretKeySpec(sharkey_server_client, "HmacSHA256");
  mac_has256_sc.init(key2);

 
  }
  
catch (Exception  ioException) {
         System.out.println("has bug "+ioException.toString());
    }
  
  }
  else
  {
  
  if (param_encryption==4)
  {
  
  keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x43);
  aes.aes128_cskey(keyspace);
  keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x44);
  aes.aes128_sckey(keyspace);
  keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x41);
  aes.aes128_csiv(keyspace);
  keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x42);
  
  aes.aes128_sciv(keyspace);
  
  }
    if (param_encryption==3) //ARCFOUR
  {
    // RC4 takes the first 16 bytes of the C and D outputs.
    byte[]  cs_keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x43);
    byte[]  sc_keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x44);
    byte[] cs_key= new byte[16];
    byte[] sc_key= new byte[16];
     for (int i = 0; (i < 16) && (i < cs_keyspace.length); i++)
       cs_key[i] = cs_keyspace[i];
      for (int i = 0; (i < 16) && (i < sc_keyspace.length); i++)
       sc_key[i] = sc_keyspace[i]; 
    
    arcfour.sesskey_rc4(cs_key,sc_key);
    
  }
  if (param_encryption==2)
  {
  keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x43);
  keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x44);
  keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x41);
  keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x42);
  }
 
 keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x45);
 
 
if (has_hmac_sha256)
{
 try
 {
   // On any failure the Mac is left null.
   mac_has256_cs= Mac.getInstance("HmacSHA256");
   byte[] sharkey_client_server = new byte[0x20];
  for (int i = 0; (i < 0x20) && (i < keyspace.length); i++)
        sharkey_client_server[i] = keyspace[i];
   SecretKeySpec key = new SecretKeySpec(sharkey_client_server, "HmacSHA256");
   mac_has256_cs.init(key);
 }  
 catch (Exception  ioException) {
         Log.e("alex", "HmacSHA256 error "+ioException);
         mac_has256_cs = null;
    }
  

}
else
{
 // HMAC-SHA1 keys take the first 20 bytes of the output through sha1_key.
 sha1_cskey(keyspace);
}
 
 keyspace=ssh2_mkkey(_k,exchange_hash,ssh2_session_id,(byte) 0x46);
  if (has_hmac_sha256)
{
 try
 {
   mac_has256_sc= Mac.getInstance("HmacSHA256");
   byte[] sharkey_Server_Client = new byte[0x20];
  for (int i = 0; (i < 0x20) && (i < keyspace.length); i++)
        sharkey_Server_Client[i] = keyspace[i];
   SecretKeySpec key = new SecretKeySpec(sharkey_Server_Client, "HmacSHA256");
   mac_has256_sc.init(key);
 }  
 catch (Exception  ioException) {
         Log.e("alex", "HmacSHA256 error "+ioException);
           mac_has256_sc = null;
    }
  }
  else
  {
    sha1_sckey(keyspace);
  }
  
  
  }
}


   // key = K1 || K2, K1 = HASH(K || H || d4 || session_id), K2 = HASH(K || H || K1)
   byte[]  ssh2_mkkey_mlkem(byte[] _Sharedkey,byte[] _exchange_hash,byte[] _ssh2_session_id,byte d4)
   {
      
       byte[] HashX=null;
       byte[] key=null;
       
       sha1 nn=new sha1(); 
        byte[] d4b=new byte[1];
        d4b[0]=d4;
        // Two rounds give 64 bytes: K goes in the same way it went into the exchange hash, and the
        // second round hashes K, H and the first result.
        nn.sha_string_256(_Sharedkey, 0,_Sharedkey.length);
        nn.sha256.update(_exchange_hash, 0, 32);
         nn.sha256.update(d4b, 0, 1);
         nn.sha256.update(_ssh2_session_id, 0,32);
         HashX =nn.sha256.digest();
          key=new byte[0x40];
          for (int i=0;i<32;i++) key[i]=HashX[i];
         
          nn=new sha1();
           nn.sha_string_256(_Sharedkey, 0,_Sharedkey.length);
           nn.sha256.update(_exchange_hash, 0, 32);
           nn.sha256.update(HashX, 0,32);
            HashX =nn.sha256.digest();
          for (int i=0;i<32;i++) key[i+32]=HashX[i];
         
      
      return key;
    
   }
 
    /**
     * The same two-round derivation with K as an mpint: SHA-256 yields 64 bytes, while SHA-1
     * yields 40 (20 per round) and cuts H and the session id to 20 bytes.
     */
    byte[]  ssh2_mkkey(BigInteger _k,byte[] _exchange_hash,byte[] _ssh2_session_id,byte d4)
    {
      
       byte[] HashX=null;
       byte[] key=null;
      sha1 nn=new sha1();
       byte[] d4b=new byte[1];
       d4b[0]=d4;
       if (has_sha256) 
       {
        sha_mpint(nn,  _k);
        nn.sha256.update(_exchange_hash, 0, 32);
         nn.sha256.update(d4b, 0, 1);
         nn.sha256.update(_ssh2_session_id, 0,32);
         HashX =nn.sha256.digest();
          key=new byte[0x40];
          for (int i=0;i<32;i++) key[i]=HashX[i];
         
          nn=new sha1();
           sha_mpint(nn, _k);
           nn.sha256.update(_exchange_hash, 0, 32);
           nn.sha256.update(HashX, 0,32);
            HashX =nn.sha256.digest();
          for (int i=0;i<32;i++) key[i+32]=HashX[i];
         }
         else
         {
           sha_mpint(nn,  _k);  
           nn.bytes(_exchange_hash, 0, 20);
         nn.bytes(d4b, 0, 1);
         nn.bytes(_ssh2_session_id, 0,20);
         HashX =nn.shafinal();
          key=new byte[0x28];
          for (int i=0;i<20;i++) key[i]=HashX[i];
         
          nn=new sha1();
           sha_mpint(nn, _k);
           nn.bytes(_exchange_hash, 0, 20);
           nn.bytes(HashX, 0,20);
            HashX =nn.shafinal();
          for (int i=0;i<20;i++) key[i+20]=HashX[i];
         }
      
      return key;
    
   }

/**
 * Encodes x as an SSH mpint: a 4-byte length followed by the two's-complement bytes.
 */
byte[] ssh2_mpint_fmt(BigInteger x)
{
  byte[] n=x.toByteArray();
  byte[] p=null;
  int xl= n.length;
  if (n[0]>=128)
  {
    p = new byte[xl+5];
    put32(p, 0, xl+1);
    p[4]=0;
    for (int i=0; i<xl; i++)
       p[i+5]=n[i];
  }
  else
  {
      // toByteArray of a non-negative value already carries a leading zero byte when its top bit
      // is set, which the mpint format requires.
      p = new byte[xl+4];
      put32(p, 0, xl);
  
  for (int i=0; i<xl; i++)
     p[i+4]=n[i];
 }
 return p;
}


/**
 * Feeds the mpint form of EX into whichever digest has_sha256 selects.
 */
void sha_mpint(sha1 s,BigInteger EX)
{
   byte[] p=ssh2_mpint_fmt(EX);
   if (has_sha256)
     s.sha256.update(p, 0,p.length); 
   else
      s.bytes(p, 0,p.length); 
}



/**
 * Precomputes HMAC-SHA1: s1 gets the 64-byte block of key XOR 0x36 and s2 gets key XOR 0x5C, with
 * keys cut at 64 bytes. sha1_do_hmac copies these states rather than using them up.
 */
void sha1_key(sha1 s1,sha1 s2,byte[] key, int len)
{
  byte[] ipad=new byte[64];
  for (int i = 0; i < 64; i++) ipad[i] = (byte) 0x36; // fill with 00110110
  for (int i = 0; (i < len) && (i < 64); i++) ipad[i] = (byte) (ipad[i] ^ key[i]);
   s1.bytes(ipad, 0,64);

  for (int i = 0; i < 64; i++) ipad[i] = (byte) 0x5C; // fill with 01011100
  for (int i = 0; (i < len) && (i < 64); i++) ipad[i] = (byte) (ipad[i] ^ key[i]);
   s2.bytes(ipad, 0,64);
  // clear out the pad
  for (int i = 0; i < 64; i++) ipad[i] = 0;
}





void sha1_cskey(byte[] key)
{ 
  sha1_key(sha1_cs_mac_s1,sha1_cs_mac_s2,key,20);
}

void sha1_sckey(byte[] key)
{ 
  sha1_key(sha1_sc_mac_s1,sha1_sc_mac_s2,key,20);
}


/**
 * HMAC over seq (4 bytes, big-endian) followed by data[0..len), using copies of the inner and
 * outer states; writes 20 bytes to out at outptr1.
 */
void sha1_do_hmac(sha1 s1,sha1 s2,byte[] data, int len, long seq, byte[] out,int outptr1)
{
byte[] seqbuf=new byte[20];
seqbuf[0] = (byte) ((seq >> 24) & 0xFF);
seqbuf[1] = (byte) ((seq >> 16) & 0xFF);
seqbuf[2] = (byte) ((seq >> 8) & 0xFF);
seqbuf[3] = (byte) ((seq) & 0xFF);
   sha1 a1=new sha1();
   a1.Copy(s1);
   a1.bytes(seqbuf,0,4);
    a1.bytes(data,0,len);   
 byte[] aa=a1.shafinal();   
a1=new sha1();
  a1.Copy(s2);
   a1.bytes(aa,0,20);   
    byte[] aa2=a1.shafinal();    
for (int i=0;i<aa2.length;i++)
    out[outptr1+i]=aa2[i];


}


/**
 * Writes the client-to-server MAC of seq || data[0..len) at data[len]: 32 bytes with HMAC-SHA256,
 * 20 with HMAC-SHA1.
 */
void sha1_generate(byte[] data,int len,long seq)
{

if (has_hmac_sha256)
{
  byte[] SDATA = new byte[len+4];
  SDATA[0] = (byte) ((seq >> 24) & 0xFF);
  SDATA[1] = (byte) ((seq >> 16) & 0xFF);
  SDATA[2] = (byte) ((seq >> 8) & 0xFF);
  SDATA[3] = (byte) (seq & 0xFF);
  for (int i=0;i<len;i++)
     SDATA[i+4]=data[i];
  byte[] mac= mac_has256_cs.doFinal(SDATA);
  for (int i=0;i<mac.length;i++)
   data[len+i]=mac[i];
  
}
else
   sha1_do_hmac(sha1_cs_mac_s1,sha1_cs_mac_s2,data,len,seq,data,len);
}

/**
 * Recomputes the server-to-client MAC over seq || data[0..len) and compares it with the bytes at
 * data[len].
 */
boolean sha1_verify(byte[] data,int len,long seq) 
{

if (has_hmac_sha256)
{
  byte[] SDATA = new byte[len+4];
  SDATA[0] = (byte) ((seq >> 24) & 0xFF);
  SDATA[1] = (byte) ((seq >> 16) & 0xFF);
  SDATA[2] = (byte) ((seq >> 8) & 0xFF);
  SDATA[3] = (byte) (seq & 0xFF);
  for (int i=0;i<len;i++)
     SDATA[i+4]=data[i];
  byte[] y= mac_has256_sc.doFinal(SDATA);
  // Rejects the packet when the expected MAC would run past the buffer.
  if (len + y.length > data.length) return false;
  byte[] received = new byte[y.length];
  System.arraycopy(data, len, received, 0, y.length);
  return MessageDigest.isEqual(received, y);
} 
else
{
 byte[] smac=new byte[20];
 sha1_do_hmac(sha1_sc_mac_s1,sha1_sc_mac_s2,data,len,seq,smac,0); 
 boolean B=true;
  // The loop stops at the first mismatching byte.
  for (int i=0;(i<20) && B;i++)
  {
      B=(data[len+i]==smac[i]);
     }
  return B;
}

  
  }

void savedata(String t,byte[] data,int pos,int l)
{
}

void savedata_string(String s)
{
}

    
}
