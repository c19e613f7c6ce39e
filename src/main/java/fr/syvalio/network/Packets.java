/*
 * Defines every custom payload exchanged between phone clients and the server, each as a record
 * that carries its own type id and a stream codec built from a write lambda and a read lambda that
 * must mirror each other field for field. register() binds each type to a direction and a handler.
 * Client-bound payloads are passed to the client handlers on the main thread. Server-bound
 * payloads go through handle(), which resolves the sending player, may consult the per-player
 * request limiter, and logs failures. Nested plain records such as Msg, Contact and GroupInfo are
 * reused inside larger payloads through their write/read pairs, and every decoded list has a
 * maximum length.
 */
package fr.syvalio.network;

import fr.syvalio.SyvaLio;
import fr.syvalio.client.ClientHandlers;
import fr.syvalio.client.MobNoiseClient;
import fr.syvalio.compat.MobSensesCompat;
import fr.syvalio.data.Binding;
import fr.syvalio.server.CallService;
import fr.syvalio.server.GarageService;
import fr.syvalio.server.GroupService;
import fr.syvalio.server.ModerationService;
import fr.syvalio.server.MusicRelay;
import fr.syvalio.server.PhoneService;
import fr.syvalio.server.StationService;
import fr.syvalio.server.SubmarineService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Tous les paquets. Côté serveur, les requêtes passent par le limiteur
 *  {@code PhoneService.REQUESTS} avant d'atteindre la logique ; les transferts de flux
 *  (appels, touches, photos, musique) n'y passent pas. */
public final class Packets {
	/**
	 * Small integer codes shared by both sides; they are sent as plain numbers, so both sides must
	 * give each code the same meaning.
	 */
	public static final int TRAIN_COMING = 0;
	public static final int TRAIN_AT_PLATFORM = 1;
	public static final int TRAIN_DERAILED = 2;
	public static final int PRINT_EXPOSURE = 0;
	public static final int PRINT_CAMERA = 1;
	/**
	 * The CALL_* codes are what CallState.state carries; the short CallState constructor compares
	 * against CALL_OUTGOING, and idle() uses CALL_IDLE.
	 */
	public static final int CALL_IDLE = 0;
	public static final int CALL_OUTGOING = 1;
	public static final int CALL_INCOMING = 2;
	public static final int CALL_ACTIVE = 3;

	/**
	 * Holds only static helpers and nested records, so it is never instantiated.
	 */
	private Packets() {}

	/**
	 * Builds a payload type from a name resolved through SyvaLio.id; each name passed here must
	 * differ from every other, since the type is what both sides use to pick the codec and handler
	 * for an incoming payload.
	 */
	private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String name) {
		return new CustomPacketPayload.Type<>(SyvaLio.id(name));
	}

	/**
	 * Adapts a plain writer/reader pair to StreamCodec.of, which takes the encoder as (buffer,
	 * value) and the decoder as buffer to value; the writer and reader given here must consume
	 * exactly the same bytes in the same order.
	 */
	private static <T> StreamCodec<RegistryFriendlyByteBuf, T> codec(BiConsumer<RegistryFriendlyByteBuf, T> writer, Function<RegistryFriendlyByteBuf, T> reader) {
		return StreamCodec.of(writer::accept, reader::apply);
	}

	/**
	 * Writes the element count as a VarInt, then each element through the given writer; the
	 * matching readList call must use a maximum at least as large as any list the sender can
	 * produce, or decoding fails on the receiving side.
	 */
	private static <T> void writeList(FriendlyByteBuf b, List<T> list, BiConsumer<FriendlyByteBuf, T> w) {
		b.writeVarInt(list.size());
		for (T t : list) w.accept(b, t);
	}

	/**
	 * Reads a VarInt count and then exactly that many elements, so the element reader must consume
	 * the same bytes the element writer produced.
	 */
	private static <T> List<T> readList(FriendlyByteBuf b, Function<FriendlyByteBuf, T> r, int max) {
		int n = b.readVarInt();
		// A VarInt can decode to a negative number, and a forged count could be huge. The check
		// runs before allocation, so for example n = 5_001 against a cap of 5_000 throws here
		// instead of sizing an ArrayList for it.
		if (n < 0 || n > max) throw new IllegalArgumentException("liste trop longue: " + n);
		// Sizing the list to n is safe only because n was bounded just above.
		List<T> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) out.add(r.apply(b));
		return out;
	}

	/** Version de protocole : la propriété système {@code syvalio.networkVersion} si elle est
	 *  définie, sinon la version du mod. */
	public static String networkVersion() {
		// A system property, when set, wins over everything else, including the installed mod
		// version.
		String forced = System.getProperty("syvalio.networkVersion");
		if (forced != null) return forced;
		// Falls back to the version string of the mod container with id syvalio, and to "0" if
		// that container is not found.
		return ModList.get().getModContainerById("syvalio")
				.map(c -> c.getModInfo().getVersion().toString())
				.orElse("0");
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// All payloads below are registered under this one version string, so both sides must
		// compute the same value for the connection to accept these payloads.
		PayloadRegistrar r = event.registrar(networkVersion());

		// Client → serveur.
		r.playToServer(RequestSync.TYPE, RequestSync.CODEC, (p, c) -> server(c, PhoneService::sync));
		// Each server-bound entry picks server(...) or stream(...): server-routed packets are
		// silently dropped when the limiter refuses them, while stream-routed ones always reach
		// their service. Moving a packet between the two changes whether it can be lost.
		r.playToServer(OpenThread.TYPE, OpenThread.CODEC, (p, c) -> server(c, pl -> PhoneService.openThread(pl, p.other())));
		r.playToServer(SendMessage.TYPE, SendMessage.CODEC, (p, c) -> server(c, pl -> PhoneService.sendMessage(pl, p)));
		// Photo chunks arrive in bursts of many packets per photo, so they use the unlimited path;
		// each chunk is handed to PhoneService as the whole record, with its to, id, index, total
		// and data.
		r.playToServer(PhotoChunk.TYPE, PhotoChunk.CODEC, (p, c) -> stream(c, pl -> PhoneService.photoChunk(pl, p)));
		r.playToServer(RequestPhoto.TYPE, RequestPhoto.CODEC, (p, c) -> server(c, pl -> PhoneService.requestPhoto(pl, p.id())));
		r.playToServer(StartCall.TYPE, StartCall.CODEC, (p, c) -> server(c, pl -> CallService.start(pl, p.targets())));
		// Answering uses the unlimited path like hang-up, so a refused request can never leave a
		// call ringing or stuck open.
		r.playToServer(AnswerCall.TYPE, AnswerCall.CODEC, (p, c) -> stream(c, pl -> CallService.answer(pl, p.accept())));
		r.playToServer(HangUp.TYPE, HangUp.CODEC, (p, c) -> stream(c, CallService::hangUp));
		r.playToServer(TypeKey.TYPE, TypeKey.CODEC, (p, c) -> stream(c, pl -> PhoneService.typeKey(pl, p.key(), p.pressed())));
		r.playToServer(ReleaseKeys.TYPE, ReleaseKeys.CODEC, (p, c) -> stream(c, PhoneService::releaseKeys));
		r.playToServer(MusicFrame.TYPE, MusicFrame.CODEC, (p, c) -> stream(c, pl -> MusicRelay.frame(pl, p.opus())));
		r.playToServer(MusicStop.TYPE, MusicStop.CODEC, (p, c) -> stream(c, MusicRelay::stop));
		// Forwards only the decoded source and level to MobSensesCompat; the record itself is not
		// passed on.
		r.playToServer(MobNoise.TYPE, MobNoise.CODEC, (p, c) -> stream(c, pl -> MobSensesCompat.noise(pl, p.source(), p.level())));
		// A client-bound registration placed among the server-bound ones; it goes straight to the
		// client main thread and never passes through handle().
		r.playToClient(MobNoiseSources.TYPE, MobNoiseSources.CODEC, (p, c) -> c.enqueueWork(() -> MobNoiseClient.sources(p.mask())));
		// A null binding can reach bindKey, because the codec encodes absence with a flag.
		r.playToServer(BindKey.TYPE, BindKey.CODEC, (p, c) -> server(c, pl -> PhoneService.bindKey(pl, p.key(), p.binding())));
		r.playToServer(VideoFrame.TYPE, VideoFrame.CODEC, (p, c) -> stream(c, pl -> CallService.videoFrame(pl, p.jpeg())));
		r.playToServer(ImportCameraPhoto.TYPE, ImportCameraPhoto.CODEC, (p, c) -> server(c, pl -> PhoneService.importCameraPhoto(pl, p.slot())));
		r.playToServer(SetShell.TYPE, SetShell.CODEC, (p, c) -> server(c, pl -> PhoneService.setShell(pl, p.color())));
		r.playToServer(PrintChunk.TYPE, PrintChunk.CODEC, (p, c) -> stream(c, pl -> PhoneService.printChunk(pl, p)));
		r.playToServer(TakePhoto.TYPE, TakePhoto.CODEC, (p, c) -> server(c, pl -> PhoneService.takePhoto(pl, p.id())));
		r.playToServer(PhotoGone.TYPE, PhotoGone.CODEC, (p, c) -> stream(c, pl -> PhoneService.photoGone(pl, p.to(), p.id())));
		r.playToServer(AddContact.TYPE, AddContact.CODEC, (p, c) -> server(c, pl -> PhoneService.addContact(pl, p.number())));
		r.playToServer(RemoveContact.TYPE, RemoveContact.CODEC, (p, c) -> server(c, pl -> PhoneService.removeContact(pl, p.other())));
		r.playToServer(Block.TYPE, Block.CODEC, (p, c) -> server(c, pl -> ModerationService.block(pl, p.other(), p.block())));
		r.playToServer(Report.TYPE, Report.CODEC, (p, c) -> server(c, pl -> ModerationService.report(pl, p.other(), p.reason())));
		r.playToServer(RequestStations.TYPE, RequestStations.CODEC, (p, c) -> server(c, pl -> StationService.request(pl, p.selected())));
		r.playToServer(WatchTrain.TYPE, WatchTrain.CODEC, (p, c) -> server(c, pl -> StationService.watch(pl, p.station(), p.train(), p.on())));
		r.playToServer(RequestGarage.TYPE, RequestGarage.CODEC, (p, c) -> server(c, GarageService::request));
		r.playToServer(RequestPort.TYPE, RequestPort.CODEC, (p, c) -> server(c, GarageService::requestPort));
		r.playToServer(GarageCall.TYPE, GarageCall.CODEC, (p, c) -> server(c, pl -> GarageService.call(pl, p.vehicle(), p.place())));
		r.playToServer(GarageStore.TYPE, GarageStore.CODEC, (p, c) -> server(c, pl -> GarageService.store(pl, p.vehicle())));
		r.playToServer(GarageTransfer.TYPE, GarageTransfer.CODEC, (p, c) -> server(c, pl -> GarageService.transfer(pl, p.vehicle(), p.dimension(), p.site())));
		r.playToServer(RequestSubmarines.TYPE, RequestSubmarines.CODEC, (p, c) -> server(c, SubmarineService::request));
		r.playToServer(SubRename.TYPE, SubRename.CODEC, (p, c) -> server(c, pl -> SubmarineService.rename(pl, p.id(), p.name())));
		r.playToServer(SubUnlink.TYPE, SubUnlink.CODEC, (p, c) -> server(c, pl -> SubmarineService.unlink(pl, p.id())));
		r.playToServer(GroupCreate.TYPE, GroupCreate.CODEC, (p, c) -> server(c, pl -> GroupService.create(pl, p.name(), p.targets())));
		r.playToServer(GroupAdd.TYPE, GroupAdd.CODEC, (p, c) -> server(c, pl -> GroupService.invite(pl, p.group(), p.targets())));
		r.playToServer(GroupAnswer.TYPE, GroupAnswer.CODEC, (p, c) -> server(c, pl -> GroupService.answer(pl, p.group(), p.accept())));
		r.playToServer(GroupLeave.TYPE, GroupLeave.CODEC, (p, c) -> server(c, pl -> GroupService.leave(pl, p.group())));
		r.playToServer(GroupKick.TYPE, GroupKick.CODEC, (p, c) -> server(c, pl -> GroupService.kick(pl, p.group(), p.member())));
		r.playToServer(GroupRename.TYPE, GroupRename.CODEC, (p, c) -> server(c, pl -> GroupService.rename(pl, p.group(), p.name())));
		r.playToServer(GroupReport.TYPE, GroupReport.CODEC, (p, c) -> server(c, pl -> GroupService.report(pl, p.group(), p.member(), p.reason())));
		r.playToServer(GroupCallStart.TYPE, GroupCallStart.CODEC, (p, c) -> server(c, pl -> CallService.startGroup(pl, p.group())));
		r.playToServer(AnswerContact.TYPE, AnswerContact.CODEC, (p, c) -> server(c, pl -> PhoneService.answerContact(pl, p.other(), p.accept())));
		// GiveNumber passes only the recipient UUID; the sender comes from the packet context,
		// never from the payload.
		r.playToServer(GiveNumber.TYPE, GiveNumber.CODEC, (p, c) -> server(c, pl -> PhoneService.giveNumber(pl, p.to())));

		// Serveur → client : hors limiteur.
		r.playToClient(PhoneState.TYPE, PhoneState.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.phoneState(p)));
		// Client-bound handlers only schedule work on the client main thread; they have no player
		// lookup, no limiter and no exception catch around the handler call.
		r.playToClient(ThreadData.TYPE, ThreadData.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.thread(p)));
		r.playToClient(NewMessage.TYPE, NewMessage.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.newMessage(p)));
		r.playToClient(PhotoData.TYPE, PhotoData.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.photoData(p)));
		r.playToClient(PhotoPart.TYPE, PhotoPart.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.photoPart(p)));
		r.playToClient(PhotoWanted.TYPE, PhotoWanted.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.photoWanted(p)));
		r.playToClient(PhotoUnavailable.TYPE, PhotoUnavailable.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.photoUnavailable(p)));
		r.playToClient(VideoFrameOut.TYPE, VideoFrameOut.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.videoFrame(p)));
		r.playToClient(PhotoStored.TYPE, PhotoStored.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.photoStored(p)));
		r.playToClient(CallState.TYPE, CallState.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.callState(p)));
		r.playToClient(Notice.TYPE, Notice.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.notice(p)));
		r.playToClient(LinkEcho.TYPE, LinkEcho.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.linkEcho(p)));
		r.playToClient(StationData.TYPE, StationData.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.stationData(p)));
		r.playToClient(TrainAlert.TYPE, TrainAlert.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.trainAlert(p)));
		r.playToClient(GarageData.TYPE, GarageData.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.garageData(p)));
		r.playToClient(GaragePort.TYPE, GaragePort.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.garagePort(p)));
		r.playToClient(GarageAlert.TYPE, GarageAlert.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.garageAlert(p)));
		r.playToClient(SubmarineData.TYPE, SubmarineData.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.submarineData(p)));
		r.playToClient(JamState.TYPE, JamState.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.jamState(p)));
		r.playToClient(MusicJamState.TYPE, MusicJamState.CODEC, (p, c) -> c.enqueueWork(() -> ClientHandlers.musicJamState(p)));
	}

	/** Paquet soumis au limiteur de requêtes du joueur. */
	private static void server(IPayloadContext ctx, Consumer<ServerPlayer> action) {
		// Thin wrapper that fixes limited = true, so callers choose the policy by the method name
		// they call.
		handle(ctx, true, action);
	}

	/** Transfert de flux : jamais soumis au limiteur. */
	private static void stream(IPayloadContext ctx, Consumer<ServerPlayer> action) {
		// Same as server() but with limited = false.
		handle(ctx, false, action);
	}

	/**
	 * Common server-side path: everything runs inside enqueueWork, so services are called on the
	 * main server thread rather than on the network thread that decoded the payload.
	 */
	private static void handle(IPayloadContext ctx, boolean limited, Consumer<ServerPlayer> action) {
		// The player is looked up inside the scheduled task, at the moment the work runs.
		ctx.enqueueWork(() -> {
			Player player = ctx.player();
			// Anything other than a ServerPlayer, including null, ends the task without effect.
			if (!(player instanceof ServerPlayer sp)) return;
			// The limiter is keyed by the player's UUID and is consulted only for limited packets;
			// when it refuses, the packet is dropped with no reply to the client.
			if (limited && !PhoneService.REQUESTS.allow(sp.getUUID())) return;
			// RuntimeException and LinkageError (which includes NoClassDefFoundError) are caught
			// and logged with the player's name; other Errors still propagate.
			try {
				action.accept(sp);
			} catch (RuntimeException | LinkageError e) {
				// L'erreur est journalisée au lieu de remonter au traitement réseau du joueur.
				SyvaLio.LOGGER.error("Erreur en traitant un paquet SyvaLio de {}", sp.getGameProfile().getName(), e);
			}
		});
	}

	/** Message sur le fil. */
	public record Msg(long id, UUID from, UUID to, long time, String text, String photo) {
		/**
		 * Field order here must match read() exactly. text and photo have no presence flag, so
		 * neither may be null.
		 */
		public void write(FriendlyByteBuf b) {
			b.writeVarLong(id);
			b.writeUUID(from);
			b.writeUUID(to);
			b.writeLong(time);
			// writeUtf throws if the string exceeds the given length, so a message longer than 512
			// characters fails at encode time; read() uses the same 512 bound.
			b.writeUtf(text, 512);
			// Photo references are bounded at 64 characters here and in every other payload that
			// carries a photo id.
			b.writeUtf(photo, 64);
		}

		/**
		 * Java evaluates constructor arguments left to right, so this single expression reads the
		 * fields in the order write() emitted them.
		 */
		public static Msg read(FriendlyByteBuf b) {
			return new Msg(b.readVarLong(), b.readUUID(), b.readUUID(), b.readLong(), b.readUtf(512), b.readUtf(64));
		}
	}

	/**
	 * Contact entry used in the contacts, blocked and requests lists of PhoneState; write and read
	 * are package-private and used only by the enclosing codecs.
	 */
	public record Contact(UUID uuid, String name, String number, boolean online, boolean saved) {
		/**
		 * The UUID and the two strings are always written, so none may be null; name is capped at
		 * 64 characters and number at 16.
		 */
		void write(FriendlyByteBuf b) {
			b.writeUUID(uuid);
			b.writeUtf(name, 64);
			b.writeUtf(number, 16);
			b.writeBoolean(online);
			b.writeBoolean(saved);
		}

		/**
		 * Reads the fields in the order write() wrote them; changing one side alone shifts every
		 * later field of the enclosing payload.
		 */
		static Contact read(FriendlyByteBuf b) {
			return new Contact(b.readUUID(), b.readUtf(64), b.readUtf(16), b.readBoolean(), b.readBoolean());
		}
	}

	/**
	 * One participant in a call, as listed in CallState.parties; the short CallState constructor
	 * builds one, with joined false only for an outgoing call.
	 */
	public record Party(UUID uuid, String name, String number, boolean joined) {
		void write(FriendlyByteBuf b) {
			b.writeUUID(uuid);
			b.writeUtf(name, 64);
			b.writeUtf(number, 16);
			b.writeBoolean(joined);
		}

		static Party read(FriendlyByteBuf b) {
			return new Party(b.readUUID(), b.readUtf(64), b.readUtf(16), b.readBoolean());
		}
	}

	/**
	 * Conversation summary for PhoneState.convs: the other party, the last text, its time and an
	 * unread count.
	 */
	public record Conv(UUID other, String last, long time, int unread) {
		void write(FriendlyByteBuf b) {
			b.writeUUID(other);
			b.writeUtf(last, 512);
			b.writeLong(time);
			// unread is a VarInt, so small counts take one byte; a negative count would still
			// round-trip but costs five bytes.
			b.writeVarInt(unread);
		}

		static Conv read(FriendlyByteBuf b) {
			return new Conv(b.readUUID(), b.readUtf(512), b.readLong(), b.readVarInt());
		}
	}

	/** Membre d'un groupe. {@code state} vaut IN (membre), INVITED (invité, sans réponse) ou
	 *  GONE (parti) ; seuls les membres IN sont comptés dans {@code size()}. */
	public record GroupMember(UUID uuid, String name, String number, boolean online, boolean known, int state) {
		/**
		 * State codes for the state field; size() counts members with state IN only.
		 */
		public static final int IN = 0, INVITED = 1, GONE = 2;

		void write(FriendlyByteBuf b) {
			b.writeUUID(uuid);
			b.writeUtf(name, 64);
			b.writeUtf(number, 16);
			b.writeBoolean(online);
			b.writeBoolean(known);
			// state is written as one byte and read back signed, so only values from -128 to 127
			// survive unchanged; IN, INVITED and GONE fit.
			b.writeByte(state);
		}

		static GroupMember read(FriendlyByteBuf b) {
			// Reads the fields in the order written above.
			return new GroupMember(b.readUUID(), b.readUtf(64), b.readUtf(16), b.readBoolean(), b.readBoolean(), b.readByte());
		}
	}

	/** Groupe de discussion. */
	public record GroupInfo(UUID id, String name, UUID owner, int inCall, List<GroupMember> members) {
		/**
		 * Read-side cap on members per group; readList rejects any larger count.
		 */
		public static final int MAX_MEMBERS = 150;

		void write(FriendlyByteBuf b) {
			b.writeUUID(id);
			b.writeUtf(name, 64);
			b.writeUUID(owner);
			b.writeVarInt(inCall);
			// The member list is length-prefixed through writeList and decoded with MAX_MEMBERS as
			// its bound.
			writeList(b, members, (bb, m) -> m.write(bb));
		}

		static GroupInfo read(FriendlyByteBuf b) {
			// The GroupInfo fields are read in write order; the nested member list comes last.
			return new GroupInfo(b.readUUID(), b.readUtf(64), b.readUUID(), b.readVarInt(), readList(b, GroupMember::read, MAX_MEMBERS));
		}

		/** Effectif réel : seuls les membres IN. */
		public int size() {
			// Recomputed from the list on every call rather than stored. With three IN, one
			// INVITED and one GONE member, members has 5 entries but size() returns 3.
			return (int) members.stream().filter(m -> m.state == GroupMember.IN).count();
		}
	}

	/**
	 * Pending group invitation: group id, group name, the inviter as a display string, and a
	 * member count; read and write mirror each other.
	 */
	public record GroupInvite(UUID id, String name, String by, int members) {
		void write(FriendlyByteBuf b) {
			b.writeUUID(id);
			b.writeUtf(name, 64);
			b.writeUtf(by, 64);
			b.writeVarInt(members);
		}

		static GroupInvite read(FriendlyByteBuf b) {
			return new GroupInvite(b.readUUID(), b.readUtf(64), b.readUtf(64), b.readVarInt());
		}
	}

	/** Ligne de la liste des stations. {@code distance} peut valoir -1. */
	public record StationRow(UUID id, String name, int distance) {
		void write(FriendlyByteBuf b) {
			b.writeUUID(id);
			b.writeUtf(name, 128);
			// Shifts -1 to 0 before writing. A VarInt cannot hold negatives compactly, so -1 would
			// take five bytes; for example -1 is sent as 0 and 37 as 38.
			b.writeVarInt(distance + 1);
		}

		static StationRow read(FriendlyByteBuf b) {
			// Undoes the shift: 0 becomes -1 and 38 becomes 37. Any change to the +1 in write()
			// must be mirrored here.
			return new StationRow(b.readUUID(), b.readUtf(128), b.readVarInt() - 1);
		}
	}

	/** Destination d'un véhicule : lieu balisé et temps de trajet. */
	public record GarageDest(BlockPos pos, String name, int seconds) {
		/**
		 * A destination entry nested in GarageVehicle.dests, read with a cap of 32 per vehicle.
		 */
		void write(FriendlyByteBuf b) {
			b.writeBlockPos(pos);
			b.writeUtf(name, 64);
			b.writeVarInt(seconds);
		}

		static GarageDest read(FriendlyByteBuf b) {
			return new GarageDest(b.readBlockPos(), b.readUtf(64), b.readVarInt());
		}
	}

	/** Véhicule vu depuis la liste du garage. */
	public record GarageVehicle(UUID id, String name, String owner, int kind, String size, int x, int y, int z, int blocks, ResourceLocation dimension, String state, String where, String transferTo, int seconds, int fee, String feeItem, List<String> crew, List<GarageDest> dests) {
		/**
		 * The longest nested record: eighteen fields, whose order here and in read() must stay
		 * identical.
		 */
		void write(FriendlyByteBuf b) {
			b.writeUUID(id);
			b.writeUtf(name, 64);
			b.writeUtf(owner, 64);
			b.writeVarInt(kind);
			// size is limited to 8 characters on both sides.
			b.writeUtf(size, 8);
			b.writeVarInt(x);
			b.writeVarInt(y);
			b.writeVarInt(z);
			b.writeVarInt(blocks);
			b.writeResourceLocation(dimension);
			b.writeUtf(state, 16);
			b.writeUtf(where, 64);
			b.writeUtf(transferTo, 64);
			// seconds uses the same +1 shift as StationRow.distance, so -1 travels as 0 and 120 as
			// 121.
			b.writeVarInt(seconds + 1);
			b.writeVarInt(fee);
			b.writeUtf(feeItem, 128);
			// crew is decoded with a cap of 16 names and dests with a cap of 32 entries.
			writeList(b, crew, (bb, c) -> bb.writeUtf(c, 64));
			writeList(b, dests, (bb, t) -> t.write(bb));
		}

		/**
		 * The -1 on seconds undoes the write shift; the two trailing lists are read after feeItem,
		 * matching write().
		 */
		static GarageVehicle read(FriendlyByteBuf b) {
			return new GarageVehicle(b.readUUID(), b.readUtf(64), b.readUtf(64), b.readVarInt(), b.readUtf(8),
					b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readResourceLocation(), b.readUtf(16),
					b.readUtf(64), b.readUtf(64), b.readVarInt() - 1, b.readVarInt(), b.readUtf(128),
					readList(b, bb -> bb.readUtf(64), 16), readList(b, GarageDest::read, 32));
		}
	}

	/** Place de stationnement balisée, avec son état (FREE, TAKEN, PRIVATE ou UNKNOWN). */
	public record GaragePlace(BlockPos pos, String name, int x0, int z0, int x1, int z1, int sx, int sy, int sz, int state, boolean personal) {
		/**
		 * Codes for the state field, sent as one signed byte.
		 */
		public static final int FREE = 0, TAKEN = 1, PRIVATE = 2, UNKNOWN = 3;

		void write(FriendlyByteBuf b) {
			b.writeBlockPos(pos);
			b.writeUtf(name, 64);
			// The four corner coordinates use fixed 4-byte ints, so negative coordinates cost the
			// same as positive ones, whereas sx, sy and sz below are VarInts.
			b.writeInt(x0);
			b.writeInt(z0);
			b.writeInt(x1);
			b.writeInt(z1);
			b.writeVarInt(sx);
			b.writeVarInt(sy);
			b.writeVarInt(sz);
			// state is written with writeByte and read with readByte, so it must stay within -128
			// to 127.
			b.writeByte(state);
			b.writeBoolean(personal);
		}

		static GaragePlace read(FriendlyByteBuf b) {
			return new GaragePlace(b.readBlockPos(), b.readUtf(64), b.readInt(), b.readInt(), b.readInt(), b.readInt(),
					b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readByte(), b.readBoolean());
		}
	}

	/** Places du port auxquelles un véhicule peut être appelé. */
	public record GarageSpots(UUID vehicle, List<Integer> places) {
		/**
		 * The place indexes a vehicle can be called to; each is a VarInt and the list is capped at
		 * 128 on read.
		 */
		void write(FriendlyByteBuf b) {
			b.writeUUID(vehicle);
			writeList(b, places, FriendlyByteBuf::writeVarInt);
		}

		static GarageSpots read(FriendlyByteBuf b) {
			return new GarageSpots(b.readUUID(), readList(b, FriendlyByteBuf::readVarInt, 128));
		}
	}

	/** Prochain départ vu d'une station. {@code ticks} peut valoir -1. */
	public record Departure(UUID train, String name, String to, int ticks, int state) {
		/**
		 * A departure row in StationData.board, which is capped at 32 rows.
		 */
		void write(FriendlyByteBuf b) {
			b.writeUUID(train);
			b.writeUtf(name, 128);
			b.writeUtf(to, 128);
			// ticks uses the +1 shift, so the -1 allowed by the doc comment is sent as 0.
			b.writeVarInt(ticks + 1);
			b.writeByte(state);
		}

		/**
		 * The -1 restores the original ticks value; state is a signed byte like other byte-sized
		 * codes here.
		 */
		static Departure read(FriendlyByteBuf b) {
			return new Departure(b.readUUID(), b.readUtf(128), b.readUtf(128), b.readVarInt() - 1, b.readByte());
		}
	}

	// --- Client → serveur ---

	public record RequestSync() implements CustomPacketPayload {
		/**
		 * Each payload's TYPE is created once, when the record class is initialized.
		 */
		public static final Type<RequestSync> TYPE = typeOf("request_sync");
		/**
		 * The writer writes nothing and the reader returns a new empty record, so the payload is
		 * only its type id.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, RequestSync> CODEC = codec((b, p) -> { }, b -> new RequestSync());
		@Override public Type<RequestSync> type() { return TYPE; }
	}

	/** @param selected station choisie (ou null) */
	public record RequestStations(UUID selected) implements CustomPacketPayload {
		public static final Type<RequestStations> TYPE = typeOf("request_stations");
		/**
		 * A boolean flag precedes the optional UUID: false means null and nothing follows, true
		 * means 16 UUID bytes follow.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, RequestStations> CODEC = codec(
				(b, p) -> { b.writeBoolean(p.selected != null); if (p.selected != null) b.writeUUID(p.selected); },
				b -> new RequestStations(b.readBoolean() ? b.readUUID() : null));
		@Override public Type<RequestStations> type() { return TYPE; }
	}

	/** Abonnement aux annonces d'un train. {@code on} : suivre — {@code on = false} : arrêter. */
	public record WatchTrain(UUID station, UUID train, boolean on) implements CustomPacketPayload {
		/**
		 * Both UUIDs and the flag are always present; on = false keeps the same shape.
		 */
		public static final Type<WatchTrain> TYPE = typeOf("watch_train");
		public static final StreamCodec<RegistryFriendlyByteBuf, WatchTrain> CODEC = codec(
				(b, p) -> { b.writeUUID(p.station); b.writeUUID(p.train); b.writeBoolean(p.on); },
				b -> new WatchTrain(b.readUUID(), b.readUUID(), b.readBoolean()));
		@Override public Type<WatchTrain> type() { return TYPE; }
	}

	public record RequestGarage() implements CustomPacketPayload {
		public static final Type<RequestGarage> TYPE = typeOf("request_garage");
		/**
		 * StreamCodec.unit writes nothing and decodes to this one shared instance; on encode it
		 * checks that the value equals that instance, which holds for any record without
		 * components.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, RequestGarage> CODEC = StreamCodec.unit(new RequestGarage());
		@Override public Type<RequestGarage> type() { return TYPE; }
	}

	/** Transfert d'un véhicule vers un autre site. */
	public record GarageTransfer(UUID vehicle, ResourceLocation dimension, BlockPos site) implements CustomPacketPayload {
		/**
		 * Vehicle, dimension id and target position, in fixed order; none is optional, so all
		 * three must be non-null.
		 */
		public static final Type<GarageTransfer> TYPE = typeOf("garage_transfer");
		public static final StreamCodec<RegistryFriendlyByteBuf, GarageTransfer> CODEC = codec(
				(b, p) -> { b.writeUUID(p.vehicle); b.writeResourceLocation(p.dimension); b.writeBlockPos(p.site); },
				b -> new GarageTransfer(b.readUUID(), b.readResourceLocation(), b.readBlockPos()));
		@Override public Type<GarageTransfer> type() { return TYPE; }
	}

	public record RequestPort() implements CustomPacketPayload {
		public static final Type<RequestPort> TYPE = typeOf("request_port");
		/**
		 * Component-less request, encoded the same way as RequestGarage.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, RequestPort> CODEC = StreamCodec.unit(new RequestPort());
		@Override public Type<RequestPort> type() { return TYPE; }
	}

	/** @param place     place au port, ou null */
	public record GarageCall(UUID vehicle, @Nullable BlockPos place) implements CustomPacketPayload {
		public static final Type<GarageCall> TYPE = typeOf("garage_call");
		/**
		 * Same presence-flag scheme as RequestStations, but for an optional BlockPos; null becomes
		 * false with no position bytes.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, GarageCall> CODEC = codec(
				(b, p) -> { b.writeUUID(p.vehicle); b.writeBoolean(p.place != null); if (p.place != null) b.writeBlockPos(p.place); },
				b -> new GarageCall(b.readUUID(), b.readBoolean() ? b.readBlockPos() : null));
		@Override public Type<GarageCall> type() { return TYPE; }
	}

	public record GarageStore(UUID vehicle) implements CustomPacketPayload {
		/**
		 * Carries only the vehicle UUID; the player comes from the packet context.
		 */
		public static final Type<GarageStore> TYPE = typeOf("garage_store");
		public static final StreamCodec<RegistryFriendlyByteBuf, GarageStore> CODEC = codec(
				(b, p) -> b.writeUUID(p.vehicle),
				b -> new GarageStore(b.readUUID()));
		@Override public Type<GarageStore> type() { return TYPE; }
	}

	public record OpenThread(UUID other) implements CustomPacketPayload {
		/**
		 * Asks for the message thread with other; the server's reply travels back as a separate
		 * client-bound payload.
		 */
		public static final Type<OpenThread> TYPE = typeOf("open_thread");
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenThread> CODEC = codec(
				(b, p) -> b.writeUUID(p.other),
				b -> new OpenThread(b.readUUID()));
		@Override public Type<OpenThread> type() { return TYPE; }
	}

	/** Envoi par UUID ({@code to}, peut être null) ou par numéro. */
	public record SendMessage(UUID to, String number, String text, String photo) implements CustomPacketPayload {
		public static final Type<SendMessage> TYPE = typeOf("send_message");
		/**
		 * Only to is optional. number (max 32), text (max 512) and photo (max 64) are always
		 * written, so they must be non-null even when to is set.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, SendMessage> CODEC = codec(
				(b, p) -> { b.writeBoolean(p.to != null); if (p.to != null) b.writeUUID(p.to); b.writeUtf(p.number, 32); b.writeUtf(p.text, 512); b.writeUtf(p.photo, 64); },
				b -> new SendMessage(b.readBoolean() ? b.readUUID() : null, b.readUtf(32), b.readUtf(512), b.readUtf(64)));
		@Override public Type<SendMessage> type() { return TYPE; }
	}

	/** Morceau d'une photo en cours de transfert, destiné à {@code to}. */
	public record PhotoChunk(UUID to, String id, int index, int total, byte[] data) implements CustomPacketPayload {
		public static final Type<PhotoChunk> TYPE = typeOf("photo_chunk");
		/**
		 * Both the writer and the reader carry index and total as VarInts; the data read is capped
		 * at 31_000 bytes per chunk.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, PhotoChunk> CODEC = codec(
				(b, p) -> { b.writeUUID(p.to); b.writeUtf(p.id, 64); b.writeVarInt(p.index); b.writeVarInt(p.total); b.writeByteArray(p.data); },
				b -> new PhotoChunk(b.readUUID(), b.readUtf(64), b.readVarInt(), b.readVarInt(), b.readByteArray(31_000)));
		@Override public Type<PhotoChunk> type() { return TYPE; }
	}

	/** Une photo supprimée, signalée à {@code to}. */
	public record PhotoGone(UUID to, String id) implements CustomPacketPayload {
		/**
		 * Target UUID plus photo id (max 64); handled on the unlimited path like other transfer
		 * traffic.
		 */
		public static final Type<PhotoGone> TYPE = typeOf("photo_gone");
		public static final StreamCodec<RegistryFriendlyByteBuf, PhotoGone> CODEC = codec(
				(b, p) -> { b.writeUUID(p.to); b.writeUtf(p.id, 64); },
				b -> new PhotoGone(b.readUUID(), b.readUtf(64)));
		@Override public Type<PhotoGone> type() { return TYPE; }
	}

	public record TakePhoto(String id) implements CustomPacketPayload {
		/**
		 * Photo id only, capped at 64 characters like every photo reference here.
		 */
		public static final Type<TakePhoto> TYPE = typeOf("take_photo");
		public static final StreamCodec<RegistryFriendlyByteBuf, TakePhoto> CODEC = codec(
				(b, p) -> b.writeUtf(p.id, 64),
				b -> new TakePhoto(b.readUtf(64)));
		@Override public Type<TakePhoto> type() { return TYPE; }
	}

	public record GroupCreate(String name, List<UUID> targets) implements CustomPacketPayload {
		public static final Type<GroupCreate> TYPE = typeOf("group_create");
		/**
		 * targets is capped at 64 UUIDs on read; the name, at 64 characters, is written before the
		 * list.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, GroupCreate> CODEC = codec(
				(b, p) -> { b.writeUtf(p.name, 64); writeList(b, p.targets, (bb, u) -> bb.writeUUID(u)); },
				b -> new GroupCreate(b.readUtf(64), readList(b, bb -> bb.readUUID(), 64)));
		@Override public Type<GroupCreate> type() { return TYPE; }
	}

	public record GroupAdd(UUID group, List<UUID> targets) implements CustomPacketPayload {
		/**
		 * Uses the same 64-UUID cap as GroupCreate for the invited targets.
		 */
		public static final Type<GroupAdd> TYPE = typeOf("group_add");
		public static final StreamCodec<RegistryFriendlyByteBuf, GroupAdd> CODEC = codec(
				(b, p) -> { b.writeUUID(p.group); writeList(b, p.targets, (bb, u) -> bb.writeUUID(u)); },
				b -> new GroupAdd(b.readUUID(), readList(b, bb -> bb.readUUID(), 64)));
		@Override public Type<GroupAdd> type() { return TYPE; }
	}

	public record GroupAnswer(UUID group, boolean accept) implements CustomPacketPayload {
		/**
		 * Group UUID followed by a single accept flag.
		 */
		public static final Type<GroupAnswer> TYPE = typeOf("group_answer");
		public static final StreamCodec<RegistryFriendlyByteBuf, GroupAnswer> CODEC = codec(
				(b, p) -> { b.writeUUID(p.group); b.writeBoolean(p.accept); },
				b -> new GroupAnswer(b.readUUID(), b.readBoolean()));
		@Override public Type<GroupAnswer> type() { return TYPE; }
	}

	public record GroupLeave(UUID group) implements CustomPacketPayload {
		/**
		 * Carries only the group UUID; the leaving player comes from the context.
		 */
		public static final Type<GroupLeave> TYPE = typeOf("group_leave");
		public static final StreamCodec<RegistryFriendlyByteBuf, GroupLeave> CODEC = codec(
				(b, p) -> b.writeUUID(p.group),
				b -> new GroupLeave(b.readUUID()));
		@Override public Type<GroupLeave> type() { return TYPE; }
	}

	public record GroupKick(UUID group, UUID member) implements CustomPacketPayload {
		/**
		 * Group then member UUID; the order matters because both are bare UUIDs with no labels.
		 */
		public static final Type<GroupKick> TYPE = typeOf("group_kick");
		public static final StreamCodec<RegistryFriendlyByteBuf, GroupKick> CODEC = codec(
				(b, p) -> { b.writeUUID(p.group); b.writeUUID(p.member); },
				b -> new GroupKick(b.readUUID(), b.readUUID()));
		@Override public Type<GroupKick> type() { return TYPE; }
	}

	public record GroupRename(UUID group, String name) implements CustomPacketPayload {
		/**
		 * Group UUID followed by a new name of at most 64 characters.
		 */
		public static final Type<GroupRename> TYPE = typeOf("group_rename");
		public static final StreamCodec<RegistryFriendlyByteBuf, GroupRename> CODEC = codec(
				(b, p) -> { b.writeUUID(p.group); b.writeUtf(p.name, 64); },
				b -> new GroupRename(b.readUUID(), b.readUtf(64)));
		@Override public Type<GroupRename> type() { return TYPE; }
	}

	public record GroupReport(UUID group, UUID member, String reason) implements CustomPacketPayload {
		public static final Type<GroupReport> TYPE = typeOf("group_report");
		/**
		 * reason is capped at 32 characters, the same as Report.reason.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, GroupReport> CODEC = codec(
				(b, p) -> { b.writeUUID(p.group); b.writeUUID(p.member); b.writeUtf(p.reason, 32); },
				b -> new GroupReport(b.readUUID(), b.readUUID(), b.readUtf(32)));
		@Override public Type<GroupReport> type() { return TYPE; }
	}

	/** Lance un appel de groupe. */
	public record GroupCallStart(UUID group) implements CustomPacketPayload {
		/**
		 * The type name "group_call" differs from the record name; the type name is what both
		 * sides match on.
		 */
		public static final Type<GroupCallStart> TYPE = typeOf("group_call");
		public static final StreamCodec<RegistryFriendlyByteBuf, GroupCallStart> CODEC = codec(
				(b, p) -> b.writeUUID(p.group),
				b -> new GroupCallStart(b.readUUID()));
		@Override public Type<GroupCallStart> type() { return TYPE; }
	}

	public record AnswerContact(UUID other, boolean accept) implements CustomPacketPayload {
		/**
		 * Accept or refuse a contact request from other.
		 */
		public static final Type<AnswerContact> TYPE = typeOf("answer_contact");
		public static final StreamCodec<RegistryFriendlyByteBuf, AnswerContact> CODEC = codec(
				(b, p) -> { b.writeUUID(p.other); b.writeBoolean(p.accept); },
				b -> new AnswerContact(b.readUUID(), b.readBoolean()));
		@Override public Type<AnswerContact> type() { return TYPE; }
	}

	public record AddContact(String number) implements CustomPacketPayload {
		public static final Type<AddContact> TYPE = typeOf("add_contact");
		/**
		 * The number here may be up to 32 characters, while Contact.number travels with a
		 * 16-character bound.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, AddContact> CODEC = codec(
				(b, p) -> b.writeUtf(p.number, 32),
				b -> new AddContact(b.readUtf(32)));
		@Override public Type<AddContact> type() { return TYPE; }
	}

	public record RemoveContact(UUID other) implements CustomPacketPayload {
		/**
		 * Contact removal names the other party by UUID, not by number.
		 */
		public static final Type<RemoveContact> TYPE = typeOf("remove_contact");
		public static final StreamCodec<RegistryFriendlyByteBuf, RemoveContact> CODEC = codec(
				(b, p) -> b.writeUUID(p.other),
				b -> new RemoveContact(b.readUUID()));
		@Override public Type<RemoveContact> type() { return TYPE; }
	}

	public record Block(UUID other, boolean block) implements CustomPacketPayload {
		/**
		 * One packet serves both directions of the toggle: block = false carries the same UUID
		 * with the flag cleared.
		 */
		public static final Type<Block> TYPE = typeOf("block");
		public static final StreamCodec<RegistryFriendlyByteBuf, Block> CODEC = codec(
				(b, p) -> { b.writeUUID(p.other); b.writeBoolean(p.block); },
				b -> new Block(b.readUUID(), b.readBoolean()));
		@Override public Type<Block> type() { return TYPE; }
	}

	public record Report(UUID other, String reason) implements CustomPacketPayload {
		/**
		 * Target UUID plus a reason of at most 32 characters.
		 */
		public static final Type<Report> TYPE = typeOf("report");
		public static final StreamCodec<RegistryFriendlyByteBuf, Report> CODEC = codec(
				(b, p) -> { b.writeUUID(p.other); b.writeUtf(p.reason, 32); },
				b -> new Report(b.readUUID(), b.readUtf(32)));
		@Override public Type<Report> type() { return TYPE; }
	}

	public record GiveNumber(UUID to) implements CustomPacketPayload {
		/**
		 * Only the recipient UUID travels.
		 */
		public static final Type<GiveNumber> TYPE = typeOf("give_number");
		public static final StreamCodec<RegistryFriendlyByteBuf, GiveNumber> CODEC = codec(
				(b, p) -> b.writeUUID(p.to),
				b -> new GiveNumber(b.readUUID()));
		@Override public Type<GiveNumber> type() { return TYPE; }
	}

	/** Trame vidéo envoyée par le client pendant un appel. */
	public record VideoFrame(byte[] jpeg) implements CustomPacketPayload {
		/**
		 * Cap applied when decoding a client frame; the writer itself does not check it.
		 */
		public static final int MAX_BYTES = 32_000;
		public static final Type<VideoFrame> TYPE = typeOf("video_frame");
		/**
		 * The byte array is length-prefixed by writeByteArray and decoded with MAX_BYTES as its
		 * limit.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, VideoFrame> CODEC = codec(
				(b, p) -> b.writeByteArray(p.jpeg),
				b -> new VideoFrame(b.readByteArray(MAX_BYTES)));
		@Override public Type<VideoFrame> type() { return TYPE; }
	}

	/** Demande une photo. */
	public record RequestPhoto(String id) implements CustomPacketPayload {
		/**
		 * Handled on the limited path, unlike the photo chunk transfers.
		 */
		public static final Type<RequestPhoto> TYPE = typeOf("request_photo");
		public static final StreamCodec<RegistryFriendlyByteBuf, RequestPhoto> CODEC = codec(
				(b, p) -> b.writeUtf(p.id, 64),
				b -> new RequestPhoto(b.readUtf(64)));
		@Override public Type<RequestPhoto> type() { return TYPE; }
	}

	/** @param targets un contact ou plusieurs */
	public record StartCall(List<UUID> targets) implements CustomPacketPayload {
		public static final Type<StartCall> TYPE = typeOf("start_call");
		/**
		 * targets is capped at 64 UUIDs on read; an empty list still encodes as a zero count.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, StartCall> CODEC = codec(
				(b, p) -> writeList(b, p.targets, (bb, u) -> bb.writeUUID(u)),
				b -> new StartCall(readList(b, bb -> bb.readUUID(), 64)));

		/** Un seul destinataire. */
		public StartCall(UUID target) {
			// Wraps a single target with List.of, which rejects null, so target must be non-null.
			this(List.of(target));
		}

		@Override public Type<StartCall> type() { return TYPE; }
	}

	public record AnswerCall(boolean accept) implements CustomPacketPayload {
		/**
		 * A single flag; handled on the unlimited path.
		 */
		public static final Type<AnswerCall> TYPE = typeOf("answer_call");
		public static final StreamCodec<RegistryFriendlyByteBuf, AnswerCall> CODEC = codec(
				(b, p) -> b.writeBoolean(p.accept),
				b -> new AnswerCall(b.readBoolean()));
		@Override public Type<AnswerCall> type() { return TYPE; }
	}

	public record HangUp() implements CustomPacketPayload {
		/**
		 * Empty payload with an explicit no-op codec instead of StreamCodec.unit; both produce
		 * zero bytes on the wire.
		 */
		public static final Type<HangUp> TYPE = typeOf("hang_up");
		public static final StreamCodec<RegistryFriendlyByteBuf, HangUp> CODEC = codec((b, p) -> { }, b -> new HangUp());
		@Override public Type<HangUp> type() { return TYPE; }
	}

	/** Une touche tapée ou relâchée. */
	public record TypeKey(String key, boolean pressed) implements CustomPacketPayload {
		public static final Type<TypeKey> TYPE = typeOf("type_key");
		/**
		 * key is at most 8 characters on both sides, the same bound BindKey and LinkEcho use for
		 * keys.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, TypeKey> CODEC = codec(
				(b, p) -> { b.writeUtf(p.key, 8); b.writeBoolean(p.pressed); },
				b -> new TypeKey(b.readUtf(8), b.readBoolean()));
		@Override public Type<TypeKey> type() { return TYPE; }
	}

	/** Une trame Opus de musique, relayée par {@link MusicRelay}. */
	public record MusicFrame(byte[] opus) implements CustomPacketPayload {
		public static final Type<MusicFrame> TYPE = typeOf("music_frame");
		/**
		 * Each frame is capped at 1_200 bytes on read.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, MusicFrame> CODEC = codec(
				(b, p) -> b.writeByteArray(p.opus),
				b -> new MusicFrame(b.readByteArray(1_200)));
		@Override public Type<MusicFrame> type() { return TYPE; }
	}

	/** Un son capté par le micro d'un mob : identifiant de la source et niveau. */
	public record MobNoise(int source, int level) implements CustomPacketPayload {
		public static final Type<MobNoise> TYPE = typeOf("mob_noise");
		/**
		 * source is read back signed and level unsigned: a level of 200 sent as one byte returns
		 * as 200, while a source of 200 would return as -56.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, MobNoise> CODEC = codec(
				(b, p) -> { b.writeByte(p.source); b.writeByte(p.level); },
				b -> new MobNoise(b.readByte(), b.readUnsignedByte()));
		@Override public Type<MobNoise> type() { return TYPE; }
	}

	/** Serveur → client : le masque des sources écoutées. */
	public record MobNoiseSources(int mask) implements CustomPacketPayload {
		public static final Type<MobNoiseSources> TYPE = typeOf("mob_noise_sources");
		/**
		 * Only the low 8 bits survive: the byte is read unsigned, so 255 round-trips but 300
		 * arrives as 300 & 0xFF = 44.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, MobNoiseSources> CODEC = codec(
				(b, p) -> b.writeByte(p.mask),
				b -> new MobNoiseSources(b.readUnsignedByte()));
		@Override public Type<MobNoiseSources> type() { return TYPE; }
	}

	/** Fin de musique. */
	public record MusicStop() implements CustomPacketPayload {
		/**
		 * Empty payload; its arrival alone signals the end of the music stream.
		 */
		public static final Type<MusicStop> TYPE = typeOf("music_stop");
		public static final StreamCodec<RegistryFriendlyByteBuf, MusicStop> CODEC = codec((b, p) -> { }, b -> new MusicStop());
		@Override public Type<MusicStop> type() { return TYPE; }
	}

	/** Toutes les touches relâchées d'un coup. */
	public record ReleaseKeys() implements CustomPacketPayload {
		/**
		 * Empty payload, handled on the unlimited path like single key events.
		 */
		public static final Type<ReleaseKeys> TYPE = typeOf("release_keys");
		public static final StreamCodec<RegistryFriendlyByteBuf, ReleaseKeys> CODEC = codec((b, p) -> { }, b -> new ReleaseKeys());
		@Override public Type<ReleaseKeys> type() { return TYPE; }
	}

	public record BindKey(String key, Binding binding) implements CustomPacketPayload {
		public static final Type<BindKey> TYPE = typeOf("bind_key");
		/**
		 * binding is optional through a presence flag; when present it is delegated entirely to
		 * Binding.STREAM_CODEC, so any change there changes this payload's layout too.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, BindKey> CODEC = codec(
				(b, p) -> { b.writeUtf(p.key, 8); b.writeBoolean(p.binding != null); if (p.binding != null) Binding.STREAM_CODEC.encode(b, p.binding); },
				b -> new BindKey(b.readUtf(8), b.readBoolean() ? Binding.STREAM_CODEC.decode(b) : null));
		@Override public Type<BindKey> type() { return TYPE; }
	}

	/** Importe une photo d'appareil photo vers le téléphone. */
	public record ImportCameraPhoto(int slot) implements CustomPacketPayload {
		/**
		 * slot is a VarInt with no range check here; the receiving service gets the raw value.
		 */
		public static final Type<ImportCameraPhoto> TYPE = typeOf("import_camera_photo");
		public static final StreamCodec<RegistryFriendlyByteBuf, ImportCameraPhoto> CODEC = codec(
				(b, p) -> b.writeVarInt(p.slot),
				b -> new ImportCameraPhoto(b.readVarInt()));
		@Override public Type<ImportCameraPhoto> type() { return TYPE; }
	}

	public record SetShell(int color) implements CustomPacketPayload {
		public static final Type<SetShell> TYPE = typeOf("set_shell");
		/**
		 * color uses a fixed 4-byte int, so any 32-bit value, negative ones included, round-trips
		 * at the same cost.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, SetShell> CODEC = codec(
				(b, p) -> b.writeInt(p.color),
				b -> new SetShell(b.readInt()));
		@Override public Type<SetShell> type() { return TYPE; }
	}

	public record PrintChunk(int kind, String id, int index, int total, byte[] data) implements CustomPacketPayload {
		public static final Type<PrintChunk> TYPE = typeOf("print_chunk");
		/**
		 * kind is a signed byte; the other fields follow the same chunk layout as PhotoChunk, with
		 * a 31_000-byte data cap.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, PrintChunk> CODEC = codec(
				(b, p) -> { b.writeByte(p.kind); b.writeUtf(p.id, 64); b.writeVarInt(p.index); b.writeVarInt(p.total); b.writeByteArray(p.data); },
				b -> new PrintChunk(b.readByte(), b.readUtf(64), b.readVarInt(), b.readVarInt(), b.readByteArray(31_000)));
		@Override public Type<PrintChunk> type() { return TYPE; }
	}

	// --- Serveur → client ---

	/** Instantané du téléphone : identité, contacts, conversations, photos. */
	public record PhoneState(UUID me, String number, String name, List<Contact> contacts, List<Conv> convs, List<String> photos, boolean voice, boolean camera, boolean exposure, List<Contact> blocked, List<Contact> requests, List<GroupInfo> groups, List<GroupInvite> invites) implements CustomPacketPayload {
		/**
		 * The largest payload: thirteen fields encoded in one fixed order, with every list capped
		 * separately on read.
		 */
		public static final Type<PhoneState> TYPE = typeOf("phone_state");
		/**
		 * Changing the order of any write call here requires the same change in the reader below.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, PhoneState> CODEC = codec(
				(b, p) -> {
					// me, number (max 16) and name (max 64) have no presence flag, so all three
					// must be non-null.
					b.writeUUID(p.me);
					b.writeUtf(p.number, 16);
					b.writeUtf(p.name, 64);
					// Contacts and conversations are each capped at 5_000 on read, and photos at
					// 500 ids; a server sending 5_001 contacts makes the client decode throw.
					writeList(b, p.contacts, (bb, c) -> c.write(bb));
					writeList(b, p.convs, (bb, c) -> c.write(bb));
					writeList(b, p.photos, (bb, s) -> bb.writeUtf(s, 64));
					// The three feature flags sit between the photo list and the blocked list;
					// moving them shifts every later field.
					b.writeBoolean(p.voice);
					b.writeBoolean(p.camera);
					b.writeBoolean(p.exposure);
					// blocked is capped at 1_000 on read, requests, groups and invites at 100
					// each.
					writeList(b, p.blocked, (bb, c) -> c.write(bb));
					writeList(b, p.requests, (bb, c) -> c.write(bb));
					writeList(b, p.groups, (bb, c) -> c.write(bb));
					writeList(b, p.invites, (bb, c) -> c.write(bb));
				},
				b -> new PhoneState(b.readUUID(), b.readUtf(16), b.readUtf(64),
						readList(b, Contact::read, 5_000), readList(b, Conv::read, 5_000), readList(b, bb -> bb.readUtf(64), 500),
						b.readBoolean(), b.readBoolean(), b.readBoolean(),
						readList(b, Contact::read, 1_000), readList(b, Contact::read, 100),
						readList(b, GroupInfo::read, 100), readList(b, GroupInvite::read, 100)));
		@Override public Type<PhoneState> type() { return TYPE; }
	}

	public record ThreadData(UUID other, List<Msg> messages) implements CustomPacketPayload {
		public static final Type<ThreadData> TYPE = typeOf("thread_data");
		/**
		 * The thread is bounded at 500 messages on read.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, ThreadData> CODEC = codec(
				(b, p) -> { b.writeUUID(p.other); writeList(b, p.messages, (bb, m) -> m.write(bb)); },
				b -> new ThreadData(b.readUUID(), readList(b, Msg::read, 500)));
		@Override public Type<ThreadData> type() { return TYPE; }
	}

	public record NewMessage(Msg message, String fromName, String group) implements CustomPacketPayload {
		public static final Type<NewMessage> TYPE = typeOf("new_message");
		/**
		 * The full Msg is written first, then fromName and group (each max 64), so group must be
		 * non-null even for a direct message.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, NewMessage> CODEC = codec(
				(b, p) -> { p.message.write(b); b.writeUtf(p.fromName, 64); b.writeUtf(p.group, 64); },
				b -> new NewMessage(Msg.read(b), b.readUtf(64), b.readUtf(64)));
		@Override public Type<NewMessage> type() { return TYPE; }
	}

	/** Photo complète. */
	public record PhotoData(String id, byte[] data, boolean imported) implements CustomPacketPayload {
		public static final Type<PhotoData> TYPE = typeOf("photo_data");
		/**
		 * A whole photo in one payload, with the data capped at 700_000 bytes on read; larger
		 * photos need PhotoPart.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, PhotoData> CODEC = codec(
				(b, p) -> { b.writeUtf(p.id, 64); b.writeByteArray(p.data); b.writeBoolean(p.imported); },
				b -> new PhotoData(b.readUtf(64), b.readByteArray(700_000), b.readBoolean()));
		@Override public Type<PhotoData> type() { return TYPE; }
	}

	/** Morceau d'une photo envoyée par tronçons. */
	public record PhotoPart(String id, int index, int total, byte[] data) implements CustomPacketPayload {
		/**
		 * Uses the same index, total and 31_000-byte data layout as the client-sent chunks, minus
		 * the target UUID.
		 */
		public static final Type<PhotoPart> TYPE = typeOf("photo_part");
		public static final StreamCodec<RegistryFriendlyByteBuf, PhotoPart> CODEC = codec(
				(b, p) -> { b.writeUtf(p.id, 64); b.writeVarInt(p.index); b.writeVarInt(p.total); b.writeByteArray(p.data); },
				b -> new PhotoPart(b.readUtf(64), b.readVarInt(), b.readVarInt(), b.readByteArray(31_000)));
		@Override public Type<PhotoPart> type() { return TYPE; }
	}

	/** Le serveur demande une photo au client, pour {@code to}. */
	public record PhotoWanted(UUID to, String id) implements CustomPacketPayload {
		/**
		 * Server-to-client request naming the photo id and the UUID the photo is for.
		 */
		public static final Type<PhotoWanted> TYPE = typeOf("photo_wanted");
		public static final StreamCodec<RegistryFriendlyByteBuf, PhotoWanted> CODEC = codec(
				(b, p) -> { b.writeUUID(p.to); b.writeUtf(p.id, 64); },
				b -> new PhotoWanted(b.readUUID(), b.readUtf(64)));
		@Override public Type<PhotoWanted> type() { return TYPE; }
	}

	/** La photo n'a pas pu être servie ; {@code reason} dit pourquoi. */
	public record PhotoUnavailable(String id, String reason) implements CustomPacketPayload {
		/**
		 * id and reason are both capped at 64 characters.
		 */
		public static final Type<PhotoUnavailable> TYPE = typeOf("photo_unavailable");
		public static final StreamCodec<RegistryFriendlyByteBuf, PhotoUnavailable> CODEC = codec(
				(b, p) -> { b.writeUtf(p.id, 64); b.writeUtf(p.reason, 64); },
				b -> new PhotoUnavailable(b.readUtf(64), b.readUtf(64)));
		@Override public Type<PhotoUnavailable> type() { return TYPE; }
	}

	/** Une trame vidéo d'appel, émise par {@code from}. */
	public record VideoFrameOut(UUID from, byte[] jpeg) implements CustomPacketPayload {
		public static final Type<VideoFrameOut> TYPE = typeOf("video_frame_out");
		public static final StreamCodec<RegistryFriendlyByteBuf, VideoFrameOut> CODEC = codec(
				(b, p) -> { b.writeUUID(p.from); b.writeByteArray(p.jpeg); },
				b -> new VideoFrameOut(b.readUUID(), b.readByteArray(VideoFrame.MAX_BYTES)));
		@Override public Type<VideoFrameOut> type() { return TYPE; }
	}

	public record PhotoStored(String id) implements CustomPacketPayload {
		/**
		 * Photo id only, capped at 64 characters.
		 */
		public static final Type<PhotoStored> TYPE = typeOf("photo_stored");
		public static final StreamCodec<RegistryFriendlyByteBuf, PhotoStored> CODEC = codec(
				(b, p) -> b.writeUtf(p.id, 64),
				b -> new PhotoStored(b.readUtf(64)));
		@Override public Type<PhotoStored> type() { return TYPE; }
	}

	/** État de l'appel en cours ; {@code group} est vide hors appel de groupe. */
	public record CallState(int state, UUID other, String name, String number, long since, List<Party> parties, String group) implements CustomPacketPayload {
		public static final Type<CallState> TYPE = typeOf("call_state");
		/**
		 * Every field is always written, including other, name and number outside a call; the
		 * constructors below supply non-null values for them.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, CallState> CODEC = codec(
				(b, p) -> {
					// state is a VarInt carrying one of the CALL_* codes.
					b.writeVarInt(p.state);
					b.writeUUID(p.other);
					b.writeUtf(p.name, 64);
					b.writeUtf(p.number, 16);
					b.writeLong(p.since);
					// parties is capped at 64 on read, the same as StartCall.targets.
					writeList(b, p.parties, (bb, x) -> x.write(bb));
					// group is always written last, so it must be non-null.
					b.writeUtf(p.group, 64);
				},
				b -> new CallState(b.readVarInt(), b.readUUID(), b.readUtf(64), b.readUtf(16), b.readLong(), readList(b, Party::read, 64), b.readUtf(64)));

		/**
		 * Builds a one-party list from the other caller; the party is marked joined unless the
		 * state is CALL_OUTGOING, so an incoming or active call shows joined = true.
		 */
		public CallState(int state, UUID other, String name, String number, long since) {
			// This delegation must be the constructor's first statement, so the party list is
			// built inline.
			this(state, other, name, number, since, List.of(new Party(other, name, number, state != CALL_OUTGOING)));
		}

		/**
		 * Fills group with an empty string, because the codec has no presence flag for it.
		 */
		public CallState(int state, UUID other, String name, String number, long since, List<Party> parties) {
			// Chains to the canonical constructor.
			this(state, other, name, number, since, parties, "");
		}

		/**
		 * Resting state sent when there is no call; every field is non-null so the normal codec
		 * can encode it.
		 */
		public static CallState idle() {
			// Passes an empty parties list explicitly, so the short constructor's default party is
			// not created.
			return new CallState(CALL_IDLE, new UUID(0, 0), "", "", 0, List.of());
		}

		@Override public Type<CallState> type() { return TYPE; }
	}

	/** Avis à afficher : une clé et au plus huit arguments. */
	public record Notice(String key, List<String> args) implements CustomPacketPayload {
		public static final Type<Notice> TYPE = typeOf("notice");
		/**
		 * Hand-rolled list rather than writeList/readList, with the cap of 8 checked inline on
		 * read; key is bounded at 128 characters and each argument at 256.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Notice> CODEC = codec(
				(b, p) -> {
					b.writeUtf(p.key, 128);
					// The writer does not enforce the cap of 8; a longer list encodes fine and is
					// rejected only when decoded.
					b.writeVarInt(p.args.size());
					for (String arg : p.args) b.writeUtf(arg, 256);
				},
				b -> {
					String key = b.readUtf(128);
					int n = b.readVarInt();
					// Same guard shape as readList: negative or over-8 counts throw before any
					// argument is read.
					if (n < 0 || n > 8) throw new IllegalArgumentException("too many notice arguments: " + n);
					// The list is not pre-sized, and at most 8 entries are ever added.
					List<String> args = new ArrayList<>();
					for (int i = 0; i < n; i++) args.add(b.readUtf(256));
					return new Notice(key, args);
				});
		@Override public Type<Notice> type() { return TYPE; }
	}

	// --- Gares et garages ---

	/** Instantané des gares : liste des stations, station choisie, son tableau des départs et
	 *  le train suivi. */
	public record StationData(List<StationRow> stations, UUID selected, List<Departure> board, UUID watched) implements CustomPacketPayload {
		public static final Type<StationData> TYPE = typeOf("station_data");
		/**
		 * Two optional UUIDs use presence flags, and each flag sits directly before its own UUID.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, StationData> CODEC = codec(
				(b, p) -> {
					writeList(b, p.stations, (bb, r) -> r.write(bb));
					// selected comes after the station list and before the departure board.
					b.writeBoolean(p.selected != null); if (p.selected != null) b.writeUUID(p.selected);
					writeList(b, p.board, (bb, d) -> d.write(bb));
					// watched is the last field, encoded with the same flag scheme.
					b.writeBoolean(p.watched != null); if (p.watched != null) b.writeUUID(p.watched);
				},
				b -> new StationData(readList(b, StationRow::read, 400),
						b.readBoolean() ? b.readUUID() : null,
						readList(b, Departure::read, 32),
						b.readBoolean() ? b.readUUID() : null));

		@Override public Type<StationData> type() { return TYPE; }
	}

	/** État du garage. */
	public record GarageData(boolean transfers, boolean ports, List<GarageVehicle> vehicles) implements CustomPacketPayload {
		public static final Type<GarageData> TYPE = typeOf("garage_data");
		/**
		 * Both flags precede the vehicle list, which is capped at 128 vehicles on read.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, GarageData> CODEC = codec(
				(b, p) -> { b.writeBoolean(p.transfers); b.writeBoolean(p.ports); writeList(b, p.vehicles, (bb, v) -> v.write(bb)); },
				b -> new GarageData(b.readBoolean(), b.readBoolean(), readList(b, GarageVehicle::read, 128)));
		@Override public Type<GarageData> type() { return TYPE; }
	}

	/** État du port : places, véhicules appelables et véhicules rangeables. */
	public record GaragePort(int status, String name, List<GaragePlace> places, List<GarageSpots> callable, List<UUID> storable) implements CustomPacketPayload {
		/**
		 * Codes for status, sent as one signed byte.
		 */
		public static final int AWAY = 0, NO_TERMINAL = 1, OFF = 2, OPEN = 3;
		/**
		 * Read caps: MAX_PLACES bounds places, and MAX_VEHICLES bounds both callable and storable.
		 */
		public static final int MAX_PLACES = 128, MAX_VEHICLES = 128;
		/**
		 * Shared empty value with status AWAY and empty lists; it needs no allocation per use.
		 */
		public static final GaragePort NONE = new GaragePort(AWAY, "", List.of(), List.of(), List.of());
		public static final Type<GaragePort> TYPE = typeOf("garage_port");
		/**
		 * The three lists are written in the order places, callable, storable, and read back in
		 * the same order.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, GaragePort> CODEC = codec(
				(b, p) -> {
					// status uses writeByte/readByte, so it must stay within -128 to 127.
					b.writeByte(p.status);
					b.writeUtf(p.name, 64);
					writeList(b, p.places, (bb, x) -> x.write(bb));
					writeList(b, p.callable, (bb, x) -> x.write(bb));
					writeList(b, p.storable, (bb, x) -> bb.writeUUID(x));
				},
				b -> new GaragePort(b.readByte(), b.readUtf(64), readList(b, GaragePlace::read, MAX_PLACES),
						readList(b, GarageSpots::read, MAX_VEHICLES), readList(b, bb -> bb.readUUID(), MAX_VEHICLES)));
		@Override public Type<GaragePort> type() { return TYPE; }
	}

	/** Alerte du garage : type, véhicule et lieu. */
	public record GarageAlert(String kind, String vehicle, String where) implements CustomPacketPayload {
		/**
		 * kind (max 32), vehicle and where (max 64 each) are all plain strings with no presence
		 * flags.
		 */
		public static final Type<GarageAlert> TYPE = typeOf("garage_alert");
		public static final StreamCodec<RegistryFriendlyByteBuf, GarageAlert> CODEC = codec(
				(b, p) -> { b.writeUtf(p.kind, 32); b.writeUtf(p.vehicle, 64); b.writeUtf(p.where, 64); },
				b -> new GarageAlert(b.readUtf(32), b.readUtf(64), b.readUtf(64)));
		@Override public Type<GarageAlert> type() { return TYPE; }
	}

	// --- Sous-marins ---

	/** Un sous-marin suivi. {@code crush} et {@code age} peuvent valoir -1. */
	public record SubEntry(UUID id, String name, boolean live, int depth, int crush, int cracks, boolean breached, boolean pressurized, int age) {
		/**
		 * Same +1 shift scheme as StationRow for the two fields that may be -1.
		 */
		void write(FriendlyByteBuf b) {
			b.writeUUID(id);
			b.writeUtf(name, 64);
			b.writeBoolean(live);
			b.writeVarInt(depth);
			// crush of -1 is sent as 0; cracks and depth are sent as they are.
			b.writeVarInt(crush + 1);
			b.writeVarInt(cracks);
			b.writeBoolean(breached);
			b.writeBoolean(pressurized);
			// age uses the same shift, so 0 on the wire means -1.
			b.writeVarInt(age + 1);
		}

		/**
		 * Subtracts 1 from the crush and age values only, restoring -1 where it was sent as 0.
		 */
		static SubEntry read(FriendlyByteBuf b) {
			return new SubEntry(b.readUUID(), b.readUtf(64), b.readBoolean(), b.readVarInt(),
					b.readVarInt() - 1, b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readVarInt() - 1);
		}
	}

	/** Données de l'écran des sous-marins. {@code subs} borné à {@link #MAX_SUBS}. */
	public record SubmarineData(boolean supported, int depth, int limit, boolean suited, List<SubEntry> subs) implements CustomPacketPayload {
		/**
		 * Read cap on subs.
		 */
		public static final int MAX_SUBS = 8;
		public static final Type<SubmarineData> TYPE = typeOf("submarine_data");
		/**
		 * Four scalar fields precede the list; supported and suited are plain booleans.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, SubmarineData> CODEC = codec(
				(b, p) -> {
					b.writeBoolean(p.supported);
					b.writeVarInt(p.depth);
					b.writeVarInt(p.limit);
					b.writeBoolean(p.suited);
					// subs is decoded with MAX_SUBS, so at most 8 entries are accepted.
					writeList(b, p.subs, (bb, e) -> e.write(bb));
				},
				b -> new SubmarineData(b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readBoolean(),
						readList(b, SubEntry::read, MAX_SUBS)));
		@Override public Type<SubmarineData> type() { return TYPE; }
	}

	/** Demande les données des sous-marins. */
	public record RequestSubmarines() implements CustomPacketPayload {
		public static final Type<RequestSubmarines> TYPE = typeOf("request_submarines");
		/**
		 * Component-less request, encoded with StreamCodec.unit like RequestGarage.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, RequestSubmarines> CODEC = StreamCodec.unit(new RequestSubmarines());
		@Override public Type<RequestSubmarines> type() { return TYPE; }
	}

	/** Renomme un sous-marin. */
	public record SubRename(UUID id, String name) implements CustomPacketPayload {
		/**
		 * Submarine UUID followed by a name of at most 64 characters.
		 */
		public static final Type<SubRename> TYPE = typeOf("sub_rename");
		public static final StreamCodec<RegistryFriendlyByteBuf, SubRename> CODEC = codec(
				(b, p) -> { b.writeUUID(p.id); b.writeUtf(p.name, 64); },
				b -> new SubRename(b.readUUID(), b.readUtf(64)));
		@Override public Type<SubRename> type() { return TYPE; }
	}

	/** Délie un sous-marin. */
	public record SubUnlink(UUID id) implements CustomPacketPayload {
		/**
		 * Only the submarine UUID travels.
		 */
		public static final Type<SubUnlink> TYPE = typeOf("sub_unlink");
		public static final StreamCodec<RegistryFriendlyByteBuf, SubUnlink> CODEC = codec(
				(b, p) -> b.writeUUID(p.id),
				b -> new SubUnlink(b.readUUID()));
		@Override public Type<SubUnlink> type() { return TYPE; }
	}

	/** Annonce d'un train à une gare suivie. */
	public record TrainAlert(String train, String station) implements CustomPacketPayload {
		/**
		 * Both strings are capped at 128 characters, matching the station and train names in
		 * StationRow and Departure.
		 */
		public static final Type<TrainAlert> TYPE = typeOf("train_alert");
		public static final StreamCodec<RegistryFriendlyByteBuf, TrainAlert> CODEC = codec(
				(b, p) -> { b.writeUtf(p.train, 128); b.writeUtf(p.station, 128); },
				b -> new TrainAlert(b.readUtf(128), b.readUtf(128)));
		@Override public Type<TrainAlert> type() { return TYPE; }
	}

	// --- Brouillage ---

	/** État de brouillage de la musique. */
	public record MusicJamState(boolean jammed) implements CustomPacketPayload {
		/**
		 * A single flag for the music state, kept separate from JamState.
		 */
		public static final Type<MusicJamState> TYPE = typeOf("music_jam_state");
		public static final StreamCodec<RegistryFriendlyByteBuf, MusicJamState> CODEC = codec(
				(b, p) -> b.writeBoolean(p.jammed),
				b -> new MusicJamState(b.readBoolean()));
		@Override public Type<MusicJamState> type() { return TYPE; }
	}

	/**
	 * A single flag; shaped like MusicJamState but registered under its own type and handler.
	 */
	public record JamState(boolean jammed) implements CustomPacketPayload {
		public static final Type<JamState> TYPE = typeOf("jam_state");
		public static final StreamCodec<RegistryFriendlyByteBuf, JamState> CODEC = codec(
				(b, p) -> b.writeBoolean(p.jammed),
				b -> new JamState(b.readBoolean()));
		@Override public Type<JamState> type() { return TYPE; }
	}

	/** État d'une touche liée : clé, actif ou non, libellé. */
	public record LinkEcho(String key, boolean on, String label) implements CustomPacketPayload {
		/**
		 * key is capped at 8 characters as in TypeKey and BindKey; label is capped at 32.
		 */
		public static final Type<LinkEcho> TYPE = typeOf("link_echo");
		public static final StreamCodec<RegistryFriendlyByteBuf, LinkEcho> CODEC = codec(
				(b, p) -> { b.writeUtf(p.key, 8); b.writeBoolean(p.on); b.writeUtf(p.label, 32); },
				b -> new LinkEcho(b.readUtf(8), b.readBoolean(), b.readUtf(32)));
		@Override public Type<LinkEcho> type() { return TYPE; }
	}
}
