#!/usr/bin/env bash
# Stand-in for the ARAN sensor controller, a device that is not rebuilt here. It listens on its
# serial's MQTT topic and answers there, as {"sms": "<text>"}, the commands that the app sends:
# serial, node_count, ledon:N and ledoff:N. Its sensors keep their LED state between commands and
# their temperatures drift; what it does not understand, its own answers included, it ignores.
# Usage: stubs/aran-controller.sh [SERIAL [SENSORS [HOST]]]   (needs mosquitto-clients)
serial=${1:-ARAN123456}
count=${2:-3}
host=${3:-localhost}
state=() temp=()
for ((i = 1; i <= count; i++)); do
    state[i]=1
    temp[i]=$((20 + RANDOM % 10))
done

answer() {
    mosquitto_pub -h "$host" -t "$serial" -m "{\"sms\": \"$1\"}"
}

mosquitto_sub -h "$host" -t "$serial" | while read -r command; do
    case $command in
        serial)
            answer "SN:${serial#ARAN} Version:1.0" ;;
        node_count)
            reply="coun:"
            for ((i = 1; i <= count; i++)); do
                temp[i]=$((temp[i] + RANDOM % 3 - 1))
                reply+="\\n$i:${state[i]}:$((state[i] ? temp[i] : 0))"
            done
            answer "$reply" ;;
        ledon:* | ledoff:*)
            n=${command#*:}
            if [[ $n =~ ^[0-9]+$ ]] && ((n >= 1 && n <= count)); then
                if [[ $command == ledon:* ]]; then
                    state[n]=1
                    answer "led on OK:$n"
                else
                    state[n]=0
                    answer "led off OK:$n"
                fi
            fi ;;
    esac
done
