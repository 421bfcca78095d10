/*
 * Outputs and inputs share a static map from channel id to a holder of row meta and rows. Opening
 * an output creates or joins the holder, and its writes append rows to it. Opening an input finds
 * the holder and iterates over its rows. An output must be opened before it writes and an input
 * before it reads, and opening an input on an id that no output has opened fails.
 */
package kd.bos.algox.datachannel.mem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.datachannel.AbstractChannelFactory;
import kd.bos.algox.datachannel.ChannelDataSetOutput;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.ChannelRowOutput;

/**
 * Channels held in this JVM's memory: the rows written under a channel id stay until an input
 * opened on that id is closed.
 */
public class MemChannelFactory extends AbstractChannelFactory {

    /**
     * Static, so every factory instance in the JVM sees the same channels. A ConcurrentHashMap
     * lets outputs and inputs on different threads open ids at the same time.
     */
    private static final ConcurrentHashMap<String, MemChannel> channels = new ConcurrentHashMap<>();

    public MemChannelFactory() {
        super("algox.mem");
    }

    @Override
    public ChannelInput openChannelInput(String channelId) {
        return new MemChannelInput(channelId);
    }

    @Override
    public ChannelRowOutput createChannelRowOutput(String channelId) {
        return new MemChannelOutput(channelId);
    }

    @Override
    public ChannelDataSetOutput createChannelDataSetOutput(String channelId) {
        return new MemChannelOutput(channelId);
    }

    private static class MemChannel {
        private RowMeta rowMeta;
        /**
         * Synchronized so that parallel writers can append without losing rows.
         */
        private final List<Row> rows = Collections.synchronizedList(new ArrayList<>());
    }

    private static class MemChannelOutput implements ChannelRowOutput, ChannelDataSetOutput {
        private final String id;
        private MemChannel channel;

        MemChannelOutput(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void open(RowMeta rowMeta) {
            // Several parallel writers of one channel append to the same rows.
            channel = channels.computeIfAbsent(id, k -> new MemChannel());
            // Each open overwrites the meta, so with several writers the last one opened sets it.
            channel.rowMeta = rowMeta;
        }

        @Override
        public void write(Row row) {
            // Requires open first, because channel is null until then.
            channel.rows.add(row);
        }

        @Override
        public void write(DataSet dataSet) {
            for (Row row : dataSet) {
                channel.rows.add(row);
            }
        }

        /**
         * Does nothing, so closing an output neither ends the channel nor removes it from the map.
         */
        @Override
        public void close() {
        }
    }

    private static class MemChannelInput implements ChannelInput {
        private final String id;
        private MemChannel channel;
        private Iterator<Row> iter;

        MemChannelInput(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public RowMeta getRowMeta() {
            return channel.rowMeta;
        }

        @Override
        public void open() {
            channel = channels.get(id);
            if (channel == null) {
                // Reading before any output has opened the id fails here instead of returning no
                // rows.
                throw new AlgoException("Channel not found: " + id);
            }
            // hasNext and next use this iterator, so they also need open to have been called.
            iter = channel.rows.iterator();
        }

        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public Row next() {
            return iter.next();
        }

        @Override
        public void close() {
            // Drops the whole channel by id, so a later input opened on the same id fails in open.
            channels.remove(id);
        }
    }
}
