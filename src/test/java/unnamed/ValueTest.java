package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class ValueTest {

    @Test
    public void jsonParsesAndWritesBack() throws IOException {
        String text = "{\"a\":1,\"b\":[true,false,null,\"x\\\"y\\n\"],\"c\":1.5,\"d\":{\"e\":\"f\"},\"g\":12345678901}";
        Value v = Value.parseJson(" " + text);
        assertEquals(1, v.getByKey("a").asInt());
        assertEquals("x\"y\n", v.getByKey("b").getAt(3).toString());
        assertSame(Value.NULL, v.getByKey("b").getAt(2));
        assertEquals(1.5f, v.getByKey("c").asFloat(), 0);
        assertEquals("f", v.getByKey("d").getByKey("e").toString());
        assertEquals(12345678901L, v.getByKey("g").asLong());
        assertEquals(text, v.toText());
        assertEquals("[1,\"\\u0001\"]", Value.parseJson("[1,\"\\u0001\"]").toText());
    }

    @Test
    public void badJsonIsRefused() {
        String[] bad = {"{\"a\" 1}", "[1,2", "[\"abc]", "[tru]", "1"};
        for (int i = 0; i < bad.length; i++) {
            try {
                Value.parseJson(bad[i]);
                fail(bad[i]);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void binaryFormRoundTrips() throws IOException {
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 300; i++) {
            longText.append((char) ('a' + i % 26));
        }
        longText.append('\u20ac');
        Value big = Value.newArray();
        for (int i = 0; i < 300; i++) {
            big.append(Value.fromInt(i));
        }
        Value v = Value.newArray()
                .append(Value.fromInt(5)).append(Value.fromInt(-100)).append(Value.fromInt(30000))
                .append(Value.fromInt(-2000000000)).append(Value.fromLong(1L << 40))
                .append(Value.fromFloat(-2.25f)).append(Value.fromString("same"))
                .append(Value.fromString("same")).append(Value.fromString(longText.toString()))
                .append(Value.fromString("")).append(Value.TRUE).append(Value.NULL)
                .append(Value.fromBytes(new byte[] {1, -1})).append(big)
                .append(Value.newArray().append(Value.pairWith("k", Value.fromFloat(3f)))
                        .append(Value.pairWith("m", Value.NULL)));
        Value map = Value.newArray();
        map.put(Value.fromString("list"), v);
        map.put(Value.fromString("n"), Value.fromInt(7));
        byte[] bytes = map.toBytes();
        Value back = Value.readFrom(DataReader.wrap(new ByteArrayInputStream(bytes)));
        assertEquals(map.toText(), back.toText());
        Value list = back.getByKey("list");
        assertEquals(-2000000000, list.getAt(3).asInt());
        assertEquals(1L << 40, list.getAt(4).asLong());
        assertEquals(-2.25f, list.getAt(5).asFloat(), 0);
        assertEquals(longText.toString(), list.getAt(8).toString());
        assertEquals(255, list.getAt(12).getAt(1).asInt());
        assertEquals(299, list.getAt(13).getAt(299).asInt());
        assertEquals(7, back.getByKey("n").asInt());
    }

    @Test
    public void findRemovesEveryPositionOfAValue() {
        Value x = Value.fromString("x");
        Value v = Value.newArray().append(x).append(Value.fromInt(1)).append(x).append(Value.fromInt(2));
        assertEquals("[1,2]", v.remove(x).toText());
    }
}
