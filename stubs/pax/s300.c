/*
 * Stand-in for the PAX S300 PIN pad: plugs in as a serial port (a pseudo-terminal linked at
 * /dev/ttyACM0, or at the name given with -p), answers SPDH frames (frame.h), prints its screen,
 * beeps and prompts on stdout and reads its operator from stdin, one line each:
 *   swipe <track 2>    a magnetic card swiped
 *   insert <track 2>   a chip card inserted (it stays in until removed)
 *   pin <digits>       the PIN typed on the keypad
 *   cancel             the cancel key
 *   remove             the card taken out
 * It does no cryptography: it keeps the keys it is given, answers a key's check value with the key's
 * first six hex digits and returns track data in the clear; a PIN block is ISO 9564 format 0 from
 * the PIN and the PAN of the card in hand.
 * Usage: s300 [-p port] [-s serial number] [-v version]
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>
#include "frame.h"

enum { OK = 0, NO_ANSWER = 5, NO_SUCH_DATA = 13, NO_CARD = 19, CANCELLED = 42, UNKNOWN_REQUEST = 99 };
enum { NONE, WAIT_CARD, WAIT_PIN, WAIT_REMOVAL };

static const char *port = "/dev/ttyACM0", *serial = "53000117", *version = "S300-2.08";
static int master;

static char card[SPDH_MAX_DATA];  /* track 2 of the card in hand, "" for none */
static int card_kind;            /* 1 magnetic, 2 chip */
static int card_presented;       /* swiped or inserted and not yet taken by a wait for a card */
static char session_key[SPDH_MAX_DATA];
static int applications, pin_count;
static char last_error[5][SPDH_MAX_DATA] = { "No error", "", "0", "0", "0" };

static int waiting;              /* what the pending request waits for */
static spdh_msg request, reply;
static time_t deadline;

static void unplug(void)
{
	unlink(port);
}

static void on_signal(int sig)
{
	unplug();
	_exit(0);
}

static void send_reply(int code)
{
	static unsigned char buf[SPDH_MAX_FRAME];
	char tran[16];
	time_t now = time(NULL);
	struct tm tm;

	localtime_r(&now, &tm);
	memcpy(reply.header, request.header, sizeof reply.header);
	strftime(reply.header[2], SPDH_MAX_DATA, "%H%M%S", &tm);
	strftime(reply.header[3], SPDH_MAX_DATA, "%y%m%d", &tm);
	snprintf(reply.header[6], SPDH_MAX_DATA, "%d", code);
	if (code != OK) {
		static const char *messages[] = { [NO_ANSWER] = "No answer in time", [NO_SUCH_DATA] = "No such data on card",
			[NO_CARD] = "No card in time", [CANCELLED] = "User cancelled request", [UNKNOWN_REQUEST] = "Unknown request" };
		snprintf(tran, sizeof tran, "%c/%.8s", request.header[1][0], request.header[4]);
		strcpy(last_error[0], messages[code]);
		strcpy(last_error[1], tran);
		snprintf(last_error[3], SPDH_MAX_DATA, "%d", code);
		printf("ERROR %d: %s (%s)\n", code, messages[code], tran);
		reply.nfields = 0;
	}
	int len = spdh_encode(&reply, buf, sizeof buf);
	if (len < 0 || write(master, buf, len) != len)
		printf("ERROR: reply not sent\n");
	waiting = NONE;
}

static const char *field(char fid, char sfid, const char *otherwise)
{
	const char *value = spdh_get(&request, fid, sfid);
	return value ? value : otherwise;
}

/* The PAN: the digits after an optional ';' up to the first non-digit. */
static void card_pan(char *pan)
{
	const char *p = card + (card[0] == ';');
	int n = strspn(p, "0123456789");
	memcpy(pan, p, n);
	pan[n] = 0;
}

static void pin_block(const char *pin, char *block)
{
	char pan[SPDH_MAX_DATA], pin_field[17], pan_field[17] = "0000000000000000";
	int len = strlen(pin), n;

	snprintf(pin_field, sizeof pin_field, "0%X%.14s", len, pin);
	memset(pin_field + 2 + len, 'F', 14 - len);
	card_pan(pan);
	n = strlen(pan) - 1;  /* the 12 digits before the check digit */
	for (int i = 0; i < 12 && n - 1 - i >= 0; i++)
		pan_field[15 - i] = pan[n - 1 - i];
	for (int i = 0; i < 16; i++) {
		int a = pin_field[i] <= '9' ? pin_field[i] - '0' : pin_field[i] - 'A' + 10;
		block[i] = "0123456789ABCDEF"[a ^ (pan_field[i] - '0')];
	}
	block[16] = 0;
}

static void answer_card(void)
{
	char kind[2] = { '0' + card_kind, 0 };
	card_presented = 0;
	spdh_set(&reply, '3', 'a', kind);
	send_reply(OK);
}

static void wait_for(int what, int seconds, const char *prompt)
{
	waiting = what;
	deadline = time(NULL) + seconds;
	printf("PROMPT: %s\n", prompt);
}

static void handle_request(void)
{
	char type = request.header[1][0], value[SPDH_MAX_DATA];
	int code = atoi(request.header[4]);

	if (waiting != NONE)
		printf("(the pending request is abandoned)\n");
	reply.nfields = 0;
	if (type == 'D' && code == 1) {
		printf("SCREEN: cleared\n");
	} else if (type == 'D' && code == 2) {
		printf("SCREEN %s,%s: %s\n", field('1', 'a', "0"), field('1', 'b', "0"), field('1', 'c', ""));
	} else if (type == 'D' && code == 3) {
		printf("SCREEN: off\n");
	} else if (type == 'D' && (code == 5 || code == 6)) {
		printf("DEBUG %s\n", code == 5 ? "on" : "off");
	} else if (type == 'D' && code == 7) {
		printf("DEBUG port %s\n", field('2', 'a', ""));
	} else if (type == 'D' && code == 8) {
		printf("DEBUG: %s\n", field('1', 'c', ""));
	} else if (type == 'D' && code == 11) {
		printf("BEEP %s\n", field('1', 'i', "0"));
	} else if (type == 'A' && code == 2) {
		snprintf(session_key, sizeof session_key, "%s", field('9', 'b', ""));
		snprintf(value, 7, "%s", session_key);
		spdh_set(&reply, '9', 'c', value);
		printf("KEY loaded, check value %s\n", value);
	} else if (type == 'A' && code == 3) {
		snprintf(value, sizeof value, "%s -- type pin <%s to %s digits> or cancel",
			field('1', 'c', "Enter PIN"), field('1', 'f', "4"), field('1', 'g', "12"));
		wait_for(WAIT_PIN, atoi(field('1', 't', "30")), value);
		return;
	} else if (type == 'A' && code == 4) {
		spdh_set(&reply, '9', 'f', serial);
	} else if (type == 'A' && code == 5) {
		printf("VERSION asked by %s\n", field('9', 'm', ""));
		spdh_set(&reply, '9', 'm', version);
	} else if (type == 'A' && code == 19) {
		for (int i = 0; i < 5; i++)
			spdh_set(&reply, 'B', 'a' + i, last_error[i]);
	} else if (type == 'A' && code == 36) {
		if (card_kind == 2) {
			snprintf(value, sizeof value, "%s -- type remove", field('C', 'k', "Remove card"));
			wait_for(WAIT_REMOVAL, atoi(field('T', '1', "30")), value);
			return;
		}
	} else if (type == 'A' && code == 96) {
		send_reply(OK);
		printf("REBOOT\n");
		sleep(2);
		tcflush(master, TCIOFLUSH);
		card[0] = session_key[0] = 0;
		card_kind = card_presented = applications = 0;
		printf("SCREEN: cleared\n");
		return;
	} else if (type == 'F' && code == 1) {
		if (card_presented && (atoi(field('3', 'a', "3")) & card_kind)) {
			answer_card();
		} else {
			snprintf(value, sizeof value, "%s -- type swipe <track 2>, insert <track 2> or cancel", field('1', 'c', ""));
			wait_for(WAIT_CARD, atoi(field('1', 't', "30")), value);
		}
		return;
	} else if (type == 'F' && code == 2) {
		if (card[0] == 0 || strcmp(field('1', 'h', ""), "2") != 0) {
			send_reply(NO_SUCH_DATA);
			return;
		}
		spdh_set(&reply, '3', 'b', card);
	} else if (type == 'F' && code == 3) {
		if (card_kind == 0 || !(atoi(field('3', 'a', "3")) & card_kind)) {
			send_reply(NO_CARD);
			return;
		}
		answer_card();
		return;
	} else if (type == 'E' && code == 9) {
		applications++;
		printf("APPLICATION added: %s %s\n", field('E', 'D', ""), field('E', 'E', ""));
	} else if (type == 'E' && code == 11) {
		if (applications > 0)
			applications--;
		printf("APPLICATION deleted: %s\n", field('E', 'E', ""));
	} else if (type == 'E' && (code == 15 || code == 16)) {
		if (card_kind != 2 || applications == 0) {
			send_reply(NO_SUCH_DATA);
			return;
		}
	} else if (type == 'E' && code == 4) {
		char *p = value;
		if (card_kind != 2 || strcmp(field('E', 'r', ""), "57") != 0) {
			send_reply(NO_SUCH_DATA);
			return;
		}
		for (const char *c = card; *c; c++)
			if (*c != ';' && *c != '?')
				*p++ = *c == '=' ? 'D' : *c;
		*p = 0;
		spdh_set(&reply, 'E', 's', value);
	} else {
		send_reply(UNKNOWN_REQUEST);
		return;
	}
	send_reply(OK);
}

static void handle_operator(char *line)
{
	char *arg = strchr(line, ' ');
	if (arg)
		*arg++ = 0;
	else
		arg = "";
	if (strcmp(line, "swipe") == 0 || strcmp(line, "insert") == 0) {
		snprintf(card, sizeof card, "%s", arg);
		card_kind = line[0] == 's' ? 1 : 2;
		card_presented = 1;
		printf("CARD %s\n", card_kind == 1 ? "swiped" : "inserted");
		if (waiting == WAIT_CARD && (atoi(field('3', 'a', "3")) & card_kind))
			answer_card();
	} else if (strcmp(line, "pin") == 0 && waiting == WAIT_PIN) {
		int len = strlen(arg);
		char block[17];
		if (len < atoi(field('1', 'f', "4")) || len > atoi(field('1', 'g', "12")) || len > 14
			|| strspn(arg, "0123456789") != (size_t) len) {
			printf("PIN must be %s to %s digits\n", field('1', 'f', "4"), field('1', 'g', "12"));
			return;
		}
		pin_block(arg, block);
		spdh_set(&reply, '9', 'e', block);
		if (strcmp(field('C', 'a', "0"), "2") == 0) {
			char ksn[21];
			snprintf(ksn, sizeof ksn, "FFFF%.6s%010X", serial, ++pin_count);
			spdh_set(&reply, 'C', 'c', ksn);
		}
		printf("PIN entered\n");
		send_reply(OK);
	} else if (strcmp(line, "cancel") == 0 && waiting != NONE) {
		send_reply(CANCELLED);
	} else if (strcmp(line, "remove") == 0) {
		card[0] = 0;
		card_kind = card_presented = 0;
		printf("CARD removed\n");
		if (waiting == WAIT_REMOVAL)
			send_reply(OK);
	} else {
		printf("Type one of: swipe <track 2>, insert <track 2>, pin <digits>, cancel, remove\n");
	}
}

int main(int argc, char **argv)
{
	static unsigned char in[SPDH_MAX_FRAME];
	char line[1024];
	int opt, in_len = 0, line_len = 0, in_frame = 0;
	struct termios tio;

	while ((opt = getopt(argc, argv, "p:s:v:")) != -1) {
		if (opt == 'p')
			port = optarg;
		else if (opt == 's')
			serial = optarg;
		else if (opt == 'v')
			version = optarg;
		else
			return 2;
	}
	setvbuf(stdout, NULL, _IOLBF, 0);

	master = posix_openpt(O_RDWR | O_NOCTTY);
	if (master < 0 || grantpt(master) < 0 || unlockpt(master) < 0) {
		perror("pseudo-terminal");
		return 1;
	}
	/* Its own slave end stays open, so that a port listing that opens and closes it cannot hang it up. */
	int slave = open(ptsname(master), O_RDWR | O_NOCTTY);
	tcgetattr(slave, &tio);
	cfmakeraw(&tio);
	tcsetattr(slave, TCSANOW, &tio);
	struct stat st;
	if (lstat(port, &st) == 0 && S_ISLNK(st.st_mode))
		unlink(port);  /* a link left by an earlier run; anything else there stays */
	if (slave < 0 || symlink(ptsname(master), port) < 0) {
		perror(port);
		return 1;
	}
	atexit(unplug);
	signal(SIGINT, on_signal);
	signal(SIGTERM, on_signal);
	signal(SIGHUP, on_signal);
	printf("S300 terminal on %s, serial number %s, version %s\n", port, serial, version);

	for (;;) {
		struct pollfd fds[2] = { { master, POLLIN, 0 }, { 0, POLLIN, 0 } };
		int timeout = waiting == NONE ? -1 : (int) (deadline - time(NULL)) * 1000;
		if (poll(fds, 2, timeout < 0 && waiting != NONE ? 0 : timeout) == 0 && waiting != NONE) {
			printf("TIMEOUT\n");
			send_reply(waiting == WAIT_CARD ? NO_CARD : NO_ANSWER);
		}
		if (fds[0].revents & POLLIN) {
			unsigned char c;
			if (read(master, &c, 1) == 1) {
				if (!in_frame && c == ENQ) {
					unsigned char ack = ACK;
					if (write(master, &ack, 1) != 1)
						printf("ERROR: ACK not sent\n");
				} else if (!in_frame && c == STX) {
					in_frame = 1;
					in[0] = c;
					in_len = 1;
				} else if (in_frame == 1 && in_len < SPDH_MAX_FRAME - 1) {
					in[in_len++] = c;
					in_frame = c == ETX ? 2 : 1;
				} else if (in_frame == 2) {
					in[in_len++] = c;
					in_frame = 0;
					if (spdh_decode(in, in_len, &request) == 0)
						handle_request();
					else
						printf("ERROR: bad frame\n");
				}
			}
		}
		if (fds[1].revents & (POLLIN | POLLHUP)) {
			char c;
			if (read(0, &c, 1) != 1)
				return 0;
			if (c == '\n') {
				line[line_len] = 0;
				line_len = 0;
				handle_operator(line);
			} else if (c != '\r' && line_len < (int) sizeof line - 1) {
				line[line_len++] = c;
			}
		}
	}
}
