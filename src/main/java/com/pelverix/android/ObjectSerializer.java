package com.pelverix.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that can take the script object and put it to a byte buffer and
 * vice versa.
 *
 */
final class ObjectSerializer {

  /**
   * Each value is a 1-byte tag, a signed 16-bit length, then the payload. Tag values are the bytes
   * on the wire, so changing one breaks decoding of data that used the old value.
   */
  enum TypeTag {
    // Be sure to add supported types here

    /**
     * Use this type when putting a 32 bit integer.
     */
    Int32(0),

    /**
     * Use this type when putting a string.
     */
    String(10),

    /**
     * Use this type when putting a list.
     */
    Vector(20),

    /**
     * Use this type when putting a map.
     */
    Map(40),

    /**
     * Use this type when putting a buffer.
     */
    Buffer(50);

    private final byte tag;

    TypeTag(int tag) {
      this.tag = (byte)tag;
    }

    /**
     * Linear scan over five values. Returns null for an unknown byte, which makes readObject give
     * up.
     */
    public static TypeTag fromTag(byte tag) {
      for (TypeTag type : TypeTag.values()) {
        if (type.getTag() == tag) {
          return type;
        }
      }

      return null;
    }

    public final byte getTag() {
      return tag;
    }
  }

  /**
   * Creates an object instance from a byte array.
   *
   * @return Could return null if cant parse or the real object instance
   */
  public static Object deserialize(ByteBuffer data) {
    // Returns null on an unknown tag, a truncated or negative length, or an undecodable element.
    // The buffer position has still advanced past what was read.
    return readObject(data);
  }

  /**
   * Translates the given object instance to a byte array to be transmitted.
   */
  public static List<ByteBuffer> serialize(Object object) {
    // The encoders fill buffers with relative puts, leaving each position at its end. Rewinding
    // every buffer, including nested headers, makes them readable from the start.
    List<ByteBuffer> data = encodeObject(object);
    for (ByteBuffer buffer : data) {
      ((Buffer)buffer).rewind();
    }
    return data;
  }

  private static List<ByteBuffer> encodeList(List<?> list) {
    List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
    // The header holds tag, total length and element count. It is added first but filled last,
    // because the length is known only after the elements are encoded. For example, a list holding
    // one Integer has length 2 + 7 = 9 and is 14 bytes overall.
    ByteBuffer header = ByteBuffer.allocateDirect(1 + 2 + 2);
    buffers.add(header);
    // The length covers the element count plus all encoded elements
    int length = 2;
    for (int i = 0; i < list.size(); ++i) {
      List<ByteBuffer> element = encodeObject(list.get(i));
      length += ByteBufferUtils.totalLimit(element);
      buffers.addAll(element);
    }
    header.put(TypeTag.Vector.getTag()).putShort((short)length).putShort((short)list.size());
    return buffers;
  }

  private static List<ByteBuffer> encodeMap(Map<?, ?> map) {
    List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
    // Same layout as a list, with the count giving entries. For example, {"a": 1} has length 2 + 4
    // + 7 = 13 and is 18 bytes overall.
    ByteBuffer header = ByteBuffer.allocateDirect(1 + 2 + 2);
    buffers.add(header);
    // The length covers the entry count plus all encoded keys and values
    int length = 2;
    for (Map.Entry<?, ?> entry : map.entrySet()) {
      List<ByteBuffer> key = encodeObject(entry.getKey());
      length += ByteBufferUtils.totalLimit(key);
      buffers.addAll(key);
      List<ByteBuffer> value = encodeObject(entry.getValue());
      length += ByteBufferUtils.totalLimit(value);
      buffers.addAll(value);
    }
    header.put(TypeTag.Map.getTag()).putShort((short)length).putShort((short)map.size());
    return buffers;
  }

  private static Object readObject(ByteBuffer data) {
    Object result = null;

    // Fewer than 3 bytes yields null without consuming anything.
    if (data.remaining() >= 1 + 2) {
      byte rawType = data.get();
      TypeTag type = TypeTag.fromTag(rawType);
      // Tag and length are both consumed before the tag is checked.
      short length = data.getShort();
      int from = data.position();

      if (type == null) {
        return null;
      }

      switch (type) {
        case Int32: {
          // Int32 reads 4 bytes regardless of the length field.
          if (data.remaining() < 4) {
            return null;
          }
          result = data.getInt();
          break;
        }

        case String: {
          // The length is a signed short, so a payload over 32767 bytes reads as negative and is
          // rejected.
          if (length < 0 || length > data.remaining()) {
            return null;
          }
          result = ByteBufferUtils.readString(data, length);
          break;
        }

        case Vector: {
          if (data.remaining() < 2) {
            return null;
          }
          short count = data.getShort();
          if (count < 0) {
            return null;
          }
          ArrayList<Object> list = new ArrayList<Object>(count);
          result = list;
          // One undecodable element discards the whole list.
          for (int i = 0; i < count; ++i) {
            Object object = readObject(data);
            if (object == null) {
              return null;
            }
            list.add(object);
          }

          break;
        }

        case Map: {
          result = readMap(data);
          if (result == null) {
            return null;
          }
          break;
        }

        case Buffer: {
          if (length < 0 || length > data.remaining()) {
            return null;
          }
          byte[] buffer = new byte[length];
          result = buffer;
          data.get(buffer);
          break;
        }

        default: {
          assert(false) : "unknown object type " + type + " from value " + rawType;
          break;
        }
      }

      int to = data.position();
      // Checked only with assertions on. The declared length must equal the bytes consumed, which
      // for vectors and maps includes the 2-byte count.
      assert(from + length == to) : "parsing error wrong length start=" + from + ", length=" + length + ", current=" + to;
    }

    return result;
  }

  /**
   * Only String, Integer, List, Map and byte[] are encodable; any other value, including null,
   * throws IllegalArgumentException. Strings use the platform default charset.
   */
  private static List<ByteBuffer> encodeObject(Object object) {
    List<ByteBuffer> buffers;
    if (object instanceof String) {
      byte[] bytes = ((String)object).getBytes();
      buffers = new ArrayList<ByteBuffer>();
      buffers.add(ByteBuffer.allocateDirect(1 + 2).put(TypeTag.String.getTag()).putShort((short)bytes.length));
      buffers.add(ByteBuffer.wrap(bytes));
    } else if (object instanceof Integer) {
      Integer value = (Integer)object;
      buffers = new ArrayList<ByteBuffer>();
      // Int32 is always 7 bytes: the tag, length 4 and the value.
      buffers.add(ByteBuffer.allocateDirect(1 + 2 + 4).put(TypeTag.Int32.getTag()).putShort((short)4).putInt(value.intValue()));
    } else if (object instanceof List) {
      buffers = encodeList((List<?>)object);
    } else if (object instanceof Map) {
      buffers = encodeMap((Map<?, ?>)object);
    } else if (object instanceof byte[]) {
      byte[] bytes = (byte[])object;
      buffers = new ArrayList<ByteBuffer>();
      buffers.add(ByteBuffer.allocateDirect(1 + 2).put(TypeTag.Buffer.getTag()).putShort((short)bytes.length));
      buffers.add(ByteBuffer.wrap(bytes));
    } else {
      throw new IllegalArgumentException("Can't encode " + object);
    }
    return buffers;
  }

  private static Map<Object, Object> readMap(ByteBuffer data) {
    if (data.remaining() < 2) {
      return null;
    }
    short count = data.getShort();
    if (count < 0) {
      return null;
    }
    // For duplicate keys, the last value read wins.
    HashMap<Object, Object> map = new HashMap<Object, Object>(count);
    for (int i = 0; i < count; ++i) {
      Object key = readObject(data);
      if (key == null) {
        return null;
      }
      Object value = readObject(data);
      if (value == null) {
        return null;
      }
      map.put(key, value);
    }
    return map;
  }
}
