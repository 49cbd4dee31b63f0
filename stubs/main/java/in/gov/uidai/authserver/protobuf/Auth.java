/*
 * Stand-in for UIDAI's generated protobuf classes of the PID (Auth), which no registry serves.
 * It holds only what PidXmlGenerator.buildPidProtobuf calls and writes real protobuf bytes through
 * protobuf-java's CodedOutputStream. The field and enum numbers are this stand-in's own, not
 * UIDAI's:
 *   Pid:  1 ts (string), 2 ver (string), 3 wadh (string), 4 bios, 5 demo, 6 pv (messages)
 *   Bios: 1 dih (string), 2 bio (message, repeated, in list order)
 *   Bio:  1 type (enum), 2 posh (enum), 3 bs (string), 4 content (bytes)
 *   Demo, Pv: no fields
 *   BioType: FMR = 0, FIR = 1; Position: UNKNOWN = 0
 * A field is written when its setter was called, in field-number order. As in generated code,
 * setters reject null and a builder handed to a setter or addBio is built at that moment.
 */
package in.gov.uidai.authserver.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Auth {

    private Auth() {
    }

    public enum BioType {
        FMR(0), FIR(1);

        /**
         * The number is private and there is no getNumber or forNumber, unlike protoc-generated
         * enums, which offer both.
         */
        private final int number;

        BioType(int number) {
            this.number = number;
        }
    }

    public enum Position {
        UNKNOWN(0);

        private final int number;

        Position(int number) {
            this.number = number;
        }
    }

    /**
     * Offers only toByteArray, with no getters or parseFrom, unlike a protoc-generated message, so
     * bytes cannot be read back through this class.
     */
    public static final class Pid {
        private final byte[] bytes;

        private Pid(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] toByteArray() {
            return bytes.clone();
        }

        public static final class Builder {
            private String ts;
            private String ver;
            private String wadh;
            private Bios bios;
            private Demo demo;
            private Pv pv;

            public Builder setTs(String ts) {
                this.ts = Objects.requireNonNull(ts);
                return this;
            }

            public Builder setVer(String ver) {
                this.ver = Objects.requireNonNull(ver);
                return this;
            }

            public Builder setWadh(String wadh) {
                this.wadh = Objects.requireNonNull(wadh);
                return this;
            }

            public Builder setBios(Bios.Builder bios) {
                this.bios = bios.build();
                return this;
            }

            public Builder setDemo(Demo.Builder demo) {
                this.demo = demo.build();
                return this;
            }

            public Builder setPv(Pv.Builder pv) {
                this.pv = pv.build();
                return this;
            }

            public Pid build() {
                return new Pid(encode(out -> {
                    if (ts != null) out.writeString(1, ts);
                    if (ver != null) out.writeString(2, ver);
                    if (wadh != null) out.writeString(3, wadh);
                    if (bios != null) out.writeByteArray(4, bios.bytes);
                    if (demo != null) out.writeByteArray(5, demo.bytes);
                    if (pv != null) out.writeByteArray(6, pv.bytes);
                }));
            }
        }
    }

    public static final class Bios {
        private final byte[] bytes;

        private Bios(byte[] bytes) {
            this.bytes = bytes;
        }

        public static final class Builder {
            private String dih;
            private final List<Bio> bio = new ArrayList<>();

            public Builder setDih(String dih) {
                this.dih = Objects.requireNonNull(dih);
                return this;
            }

            public Builder addBio(int index, Bio.Builder bio) {
                this.bio.add(index, bio.build());
                return this;
            }

            public Bios build() {
                return new Bios(encode(out -> {
                    if (dih != null) out.writeString(1, dih);
                    for (Bio record : bio) {
                        out.writeByteArray(2, record.bytes);
                    }
                }));
            }
        }
    }

    public static final class Bio {
        private final byte[] bytes;

        private Bio(byte[] bytes) {
            this.bytes = bytes;
        }

        public static final class Builder {
            private BioType type;
            private Position posh;
            private String bs;
            private ByteString content;

            public Builder setType(BioType type) {
                this.type = Objects.requireNonNull(type);
                return this;
            }

            public Builder setPosh(Position posh) {
                this.posh = Objects.requireNonNull(posh);
                return this;
            }

            public Builder setBs(String bs) {
                this.bs = Objects.requireNonNull(bs);
                return this;
            }

            public Builder setContent(ByteString content) {
                this.content = Objects.requireNonNull(content);
                return this;
            }

            public Bio build() {
                return new Bio(encode(out -> {
                    if (type != null) out.writeEnum(1, type.number);
                    if (posh != null) out.writeEnum(2, posh.number);
                    if (bs != null) out.writeString(3, bs);
                    if (content != null) out.writeBytes(4, content);
                }));
            }
        }
    }

    public static final class Demo {
        private final byte[] bytes = new byte[0];

        public static final class Builder {
            public Demo build() {
                return new Demo();
            }
        }
    }

    public static final class Pv {
        private final byte[] bytes = new byte[0];

        public static final class Builder {
            public Pv build() {
                return new Pv();
            }
        }
    }

    private interface Fields {
        void writeTo(CodedOutputStream out) throws IOException;
    }

    private static byte[] encode(Fields fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            fields.writeTo(out);
            out.flush();
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
