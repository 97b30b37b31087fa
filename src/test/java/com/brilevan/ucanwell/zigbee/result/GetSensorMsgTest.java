package com.brilevan.ucanwell.zigbee.result;

import static org.junit.Assert.assertEquals;

import com.squareup.moshi.Moshi;

import org.junit.Test;

public class GetSensorMsgTest {

    /** The Retrofit converter uses a plain Moshi, as here: errcode comes from BaseResult's field. */
    @Test
    public void aSensorReplyKeepsItsErrcodeBatteryAndWarnings() throws Exception {
        GetSensorMsg msg = new Moshi.Builder().build().adapter(GetSensorMsg.class).fromJson(
                "{\"errcode\":400011,\"errmsg\":\"没有记录\",\"electricity\":\"3.0\","
                        + "\"data\":[{\"ctime\":\"1500000000\",\"content\":\"门已打开\"}]}");
        assertEquals(400011, msg.getErrcode());
        assertEquals("没有记录", msg.getErrmsg());
        assertEquals("3.0", msg.getElectricity());
        assertEquals("1500000000", msg.getData().get(0).getCtime());
        assertEquals("门已打开", msg.getData().get(0).getContent());
    }
}
